package ru.galtelin.fpsu;

/**
 * Общие константы
 */
final class Constants {

    // Размер идентификатора
    public static final int ID_SIZE = 10;
    // Размер дайджеста
    public static final int HASH_LENGTH = 32;
    // Размер идентификатора пользователя
    public static final int USER_ID_LENGTH = 33;
    // Размер идентификатора базы
    public static final int PKBASE_ID_LENGTH = 33;
    // Размер подписи
    public static final int SIGN_LENGTH = 64;
    // Размер версии
    public static final int VERSION_SIZE = 28;

    // Идентификаторы кодировок
    public static final String CP866 = "Cp866";
    /**
     * Charset names for String.getBytes and new String. An unsupported name raises
     * UnsupportedEncodingException.
     */
    public static final String CP1251 = "Cp1251";
    
}
