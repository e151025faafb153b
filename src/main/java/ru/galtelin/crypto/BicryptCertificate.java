package ru.galtelin.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.galtelin.crypto.auxiliary.BicryptFileSignInfo;
import ru.galtelin.crypto.enums.BicryptCertificateType;
import ru.galtelin.crypto.exception.BicryptError;
import ru.galtelin.crypto.exception.BicryptException;
import ru.galtelin.crypto.interfaces.PublicKey;

/**
 * <summary>Класс, представляющий данные из Бикрипт сертификата.</summary>
 */
public class BicryptCertificate {

    /**
     * <summary>Содержимое сертификата, не включая электронную подпись под
     * сертификатом. Предназначено для дальнейшего использования для создания
     * или проверки электронной подписи под сертификатом.</summary>
     */
    private byte[] _unsignedContent;

    /**
     * <summary>Версия формата сертификата.</summary>
     */
    private int _version;
    /**
     * <summary>Открытый ключ.</summary>
     */
    private byte[] _publicKey;
    /**
     * <summary>Идентификатор открытого ключа.</summary>
     */
    private String _keyIdent;

    /**
     * <summary>ФИО владельца сертификата.</summary>
     */
    private String _fio;
    /**
     * <summary>Должность владельца сертификата.</summary>
     */
    private String _dolzhnost;
    /**
     * <summary>4 или 6 первых символов идентификатора ключа.</summary>
     */
    private String _organizationKod;
    private String _podrazdName;
    private String _clockNumber;
    private String _snils;
    private String _publicKeyCryptoSoftShortName;
    /**
     * <summary>Тип открытого ключа.</summary>
     */
    private char _keyType;

    /**
     * <summary>Дата начала действия сертификата.</summary>
     */
    private Calendar _beginDate;
    /**
     * <summary>Дата окончания действия сертификата.</summary>
     */
    private Calendar _endDate;

    private String _authCenterAddr;
    private String _svedOtnosh;

    /**
     * <summary>Тип сертификата.</summary>
     */
    private BicryptCertificateType _certificateType;

    /**
     * <summary>Дата рождения.</summary>
     */
    private Calendar _birthDate;
    /**
     * <summary>ИНН.</summary>
     */
    private String _inn;
    /**
     * <summary>Код документа.</summary>
     */
    private String _identityDocKod;
    /**
     * <summary>Серия документа.</summary>
     */
    private String _identityDocSeries;
    /**
     * <summary>Номер документа.</summary>
     */
    private String _identityDocNumber;

    /**
     * <summary>ЭП под сертификатом, зашифрованная в закрытом ключе бюро.</summary>
     */
    private byte[] _sign;
    /**
     * <summary>Файловая подпись под сертификатом.</summary>
     */
    private byte[] _fileSign;

    /**
     * <summary>Идентификатор администратора, пославшего сертификат.</summary>
     */
    private String _adminIdent;

    /**
     * <summary>Представление сертификата в двоичном виде.</summary>
     */
    private byte[] _certificate;

    /**
     * <summary>Конструктор класса со всеми полями сертификата.</summary>
     */
    private BicryptCertificate(byte[] unsignedContent, short version, byte[] publicKey, String keyIdent, String fio,
                               String dolzhnost, String organizationKod, String podrazdName, String clockNumber, String snils,
                               String publicKeyCryptoSoftShortName, char keyType, Calendar beginDate, Calendar endDate,
                               String authCenterAddr, String svedOtnosh, BicryptCertificateType certificateType, Calendar birthDate,
                               String inn, String identityDocKod, String identityDocSeries, String identityDocNumber, byte[] sign,
                               byte[] fileSign, String adminIdent, byte[] certificate)
    {
        _unsignedContent = unsignedContent;
        _version = version;
        _publicKey = publicKey;
        _keyIdent = keyIdent;
        _fio = fio;
        _dolzhnost = dolzhnost;
        _organizationKod = organizationKod;
        _podrazdName = podrazdName;
        _clockNumber = clockNumber;
        _snils = snils;
        _publicKeyCryptoSoftShortName = publicKeyCryptoSoftShortName;
        _keyType = keyType;
        _beginDate = beginDate;
        _endDate = endDate;
        _authCenterAddr = authCenterAddr;
        _svedOtnosh = svedOtnosh;
        _certificateType = certificateType;
        _birthDate = birthDate;
        _inn = inn;
        _identityDocKod = identityDocKod;
        _identityDocSeries = identityDocSeries;
        _identityDocNumber = identityDocNumber;
        _sign = sign;
        _fileSign = fileSign;
        _adminIdent = adminIdent;
        _certificate = certificate;
    }


    // ===== Getters & Setters block - begin =====
    /**
     * <summary>Содержимое сертификата, не включая электронную подпись под
     * сертификатом. Предназначено для дальнейшего использования для создания
     * или проверки электронной подписи под сертификатом.</summary>
     */
    public byte[] getUnsignedContent()
    {
        return _unsignedContent;
    }
    public void setUnsignedContent(byte[] value)
    {
        _unsignedContent = value;
    }

    /**
     * <summary>Версия формата сертификата.</summary>
     */
    public int getVersion()
    {
        return _version;
    }
    public void setVersion(int value)
    {
        _version = value;
    }

    /**
     * <summary>Открытый ключ.</summary>
     */
    public byte[] getPublicKey()
    {
        return _publicKey;
    }
    public void setPublicKey(byte[] value)
    {
        _publicKey = value;
    }

    /**
     * <summary>Идентификатор открытого ключа.</summary>
     */
    public String getKeyIdent()
    {
        return _keyIdent;
    }
    public void setKeyIdent(String value)
    {
        _keyIdent = value;
    }

    /**
     * <summary>ФИО владельца сертификата.</summary>
     */
    public String getFio()
    {
        return _fio;
    }
    public void setFio(String value)
    {
        _fio = value;
    }

    /**
     * <summary>Должность владельца сертификата.</summary>
     */
    public String getDolzhnost()
    {
        return _dolzhnost;
    }
    public void setDolzhnost(String value)
    {
        _dolzhnost = value;
    }

    /**
     * <summary>4 или 6 первых символов идентификатора ключа.</summary>
     */
    public String getOrganizationKod()
    {
        return _organizationKod;
    }
    public void setOrganizationKod(String value)
    {
        _organizationKod = value;
    }

    public String getPodrazdName()
    {
        return _podrazdName;
    }
    public void setPodrazdName(String value)
    {
        _podrazdName = value;
    }

    public String getClockNumber()
    {
        return _clockNumber;
    }
    public void setClockNumber(String value)
    {
        _clockNumber = value;
    }

    public String getSnils()
    {
        return _snils;
    }
    public void setSnils(String value)
    {
        _snils = value;
    }

    public String getPublicKeyCryptoSoftShortName()
    {
        return _publicKeyCryptoSoftShortName;
    }
    public void setPublicKeyCryptoSoftShortName(String value)
    {
            _publicKeyCryptoSoftShortName = value;
    }

    /**
     * <summary>Тип открытого ключа.</summary>
     */
    public char getKeyType()
    {
        return _keyType;
    }
    public void setKeyType(char value)
    {
        _keyType = value;
    }

    /**
     * <summary>Дата начала действия сертификата.</summary>
     */
    public Calendar getBeginDate()
    {
        return _beginDate;
    }
    public void setBeginDate(Calendar value)
    {
        _beginDate = value;
    }

    /**
     * <summary>Дата окончания действия сертификата.</summary>
     */
    public Calendar getEndDate()
    {
        return _endDate;
    }
    public void setEndDate(Calendar value)
    {
        _endDate = value;
    }

    public String getAuthCenterAddr()
    {
        return _authCenterAddr;
    }
    public void setAuthCenterAddr(String value)
    {
        _authCenterAddr = value;
    }

    public String getSvedOtnosh()
    {
            return _svedOtnosh;
    }
    public void setSvedOtnosh(String value)
    {
        _svedOtnosh = value;
    }

    /**
     * <summary>Тип сертификата.</summary>
     */
    public BicryptCertificateType getCertificateType()
    {
        return _certificateType;
    }
    public void setCertificateType(BicryptCertificateType value)
    {
        _certificateType = value;
    }

    /**
     * <summary>Дата рождения.</summary>
     */
    public Calendar getBirthDate()
    {
        return _birthDate;
    }
    public void setBirthDate(Calendar value)
    {
        _birthDate = value;
    }

    /**
     * <summary>ИНН.</summary>
     */
    public String getInn()
    {
        return _inn;
    }
    public void setInn(String value)
    {
        _inn = value;
    }

    /**
     * <summary>Код документа.</summary>
     */
    public String getIdentityDocKod()
    {
        return _identityDocKod;
    }
    public void setIdentityDocKod(String value)
    {
        _identityDocKod = value;
    }

    /**
     * <summary>Серия документа.</summary>
     */
    public String getIdentityDocSeries()
    {
        return _identityDocSeries;
    }
    public void setIdentityDocSeries(String value)
    {
        _identityDocSeries = value;
    }

    /**
     * <summary>Номер документа.</summary>
     */
    public String getIdentityDocNumber()
    {
        return _identityDocNumber;
    }
    public void setIdentityDocNumber(String value)
    {
        _identityDocNumber = value;
    }

    /**
     * <summary>ЭП под сертификатом, зашифрованная в закрытом ключе бюро.</summary>
     */
    public byte[] getSign()
    {
        return _sign;
    }
    public void setSign(byte[] value)
    {
        _sign = value;
    }

    /**
     * <summary>Файловая подпись под сертификатом.</summary>
     */
    public byte[] getFileSign()
    {
        return _fileSign;
    }
    public void setFileSign(byte[] value)
    {
        _fileSign = value;
    }

    /**
     * <summary>Идентификатор администратора, пославшего сертификат.</summary>
     */
    public String getAdminIdent()
    {
        return _adminIdent;
    }

    public void setAdminIdent(String value)
    {
        _adminIdent = value;
    }

    /**
     * <summary>Представление сертификата в двоичном виде.</summary>
     */
    public byte[] getCertificate()
    {
        return _certificate;
    }
    public void setCertificate(byte[] value)
    {
        _certificate = value;
    }
    // ===== Getters & Setters block - end =====


    /**
     * <summary>Извлекает из бинарного представления сертификата строку с
     * дополнительной информацией.</summary>
     * <param name="offset">Смещение для начала чтения.</param>
     * <param name="dataMaxLength">Максимальное количество байт для чтения.
     * </param>
     * <returns>Строка, содержащая считанные данные в виде строки с
     * кодировкой Cp866.</returns>
     */
    private String getDataFromBicryptCert(int offset, int dataMaxLength)
             throws BicryptException
    {
        int fullOffset = _publicKey.length + Bicrypt.MAX_KEY_IDENT_LENGTH + offset;
        return HelperFuncs.byteArrayToString(_certificate, fullOffset,
                             dataMaxLength, Charset.forName("Cp866"));
    }

    /**
     * <summary>Конструктор класса.</summary>
     * <param name="certContent">Буфер с содержимым сертификата.</param>
     */
    public BicryptCertificate(byte certContent[]) throws BicryptException
    {
        if ( certContent == null )
            throw new BicryptException(BicryptError.ERR_BAD_PARAM,
                                       "Не задан буфер с сертификатом.");

        // Получить отчепленную подпись.
        BicryptFileSign bcryFileSign = new BicryptFileSign();
        BicryptFileSignInfo bicryptFileSignInfo =
                bcryFileSign.getOuterFileSign(certContent);

        if ( bicryptFileSignInfo == null )
            throw new BicryptException(BicryptError.ERR_BAD_PARAM,
                                       "Некорретна или отсутствует подпись сертификата.\n" +
                       "Дополнительная информация: certContent.Length = '" + certContent.length + "'.'");

        _certificate = new byte[certContent.length];
        System.arraycopy(certContent, 0, _certificate, 0,
                certContent.length);
        _version = bcryFileSign.getCertificateVersion(certContent,
                                    bicryptFileSignInfo.getKeyIdentifier().length());
        _unsignedContent =
                new byte[bicryptFileSignInfo.getUnsignedContent().length];
        System.arraycopy(bicryptFileSignInfo.getUnsignedContent(), 0,
                _unsignedContent, 0,
                bicryptFileSignInfo.getUnsignedContent().length);
        _adminIdent = bicryptFileSignInfo.getKeyIdentifier();
        _sign = new byte[bicryptFileSignInfo.getSign().length];
        System.arraycopy(bicryptFileSignInfo.getSign(), 0,
                _sign, 0,
                bicryptFileSignInfo.getSign().length);
        _fileSign = new byte[certContent.length -
                    bicryptFileSignInfo.getUnsignedContent().length];
        System.arraycopy(certContent, bicryptFileSignInfo.getUnsignedContent().length,
                _fileSign, 0,
                certContent.length - bicryptFileSignInfo.getUnsignedContent().length);

        // Дата в файле сертификатов представлена в формате dd.MM.yyyy.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

        _publicKey =  new byte[Bicrypt.BCRY_PUBKEY_LENGTH];
        // Получить открытый ключ из non-signed части сертификата.
        System.arraycopy(bicryptFileSignInfo.getUnsignedContent(), 0,
                         _publicKey, 0, Bicrypt.BCRY_PUBKEY_LENGTH);
        // Получить из бинарного представления строку с идентификатором ключа.
        _keyIdent = HelperFuncs.byteArrayToString(certContent, _publicKey.length, Bicrypt.MAX_KEY_IDENT_LENGTH,
                                               Charset.forName("Cp866"));

        switch ( _version )
        {
            case 1:
            case 2:
                _fio = getDataFromBicryptCert(0, 50).trim();
                break;

            case 4:
                _fio = getDataFromBicryptCert(1, 50).trim();
                break;

            case 10:
                _fio = getDataFromBicryptCert(1, 100).trim();
                break;

            default:
                break;
        }

        switch ( _version )
        {
            case 1:
            case 2:
                _dolzhnost = getDataFromBicryptCert(50, 100).trim();
                break;

            case 4:
                _dolzhnost = getDataFromBicryptCert(51, 100).trim();
                break;

            case 10:
                _dolzhnost = "";
                break;

            default:
                break;
        }

        if ( _keyIdent.length() < 8 )
            _organizationKod = "";
        else if ( Character.isDigit(_keyIdent.charAt(4)) )
            _organizationKod = _keyIdent.substring(0, 4);
        else
            _organizationKod = _keyIdent.substring(0, 6);

        switch ( _version )
        {
            case 1:
            case 2:
            case 4:
                _birthDate = null;
                break;

            case 10:
                // Если дата рождения задавалась.
                if ( certContent[_publicKey.length + Bicrypt.MAX_KEY_IDENT_LENGTH + 101] != 0 )
                {
                    Calendar tmpDate = Calendar.getInstance();
                    try
                    {
                        tmpDate.setTime(format.parse(getDataFromBicryptCert(101, 10)));
                        _birthDate = tmpDate;
                    }
                    catch ( ParseException ex)
                    {
                        _birthDate = null;
                    }
                }
                else
                    _birthDate = null;
                break;

            default:
                break;
        }

        switch ( _version )
        {
            case 1:
            case 2:
            case 4:
                _inn = "";
                break;

            case 10:
                _inn = getDataFromBicryptCert(111, 20).trim();
                break;

            default:
                break;
        }

        switch ( _version )
        {
            case 1:
            case 2:
            case 4:
                _identityDocKod = "";
                break;

            case 10:
                _identityDocKod = getDataFromBicryptCert(131, 2).trim();
                break;

            default:
                break;
        }

        switch ( _version )
        {
            case 1:
            case 2:
            case 4:
                _identityDocSeries = "";
                break;

            case 10:
                _identityDocSeries = getDataFromBicryptCert(133, 20).trim();
                break;

            default:
                break;
        }

        switch ( _version )
        {
            case 1:
            case 2:
            case 4:
                _identityDocNumber = "";
                break;

            case 10:
                _identityDocNumber = getDataFromBicryptCert(153, 20).trim();
                break;

            default:
                break;
        }

        switch ( _version )
        {
            case 1:
            case 2:
                _podrazdName = getDataFromBicryptCert(154, 100).trim();
                break;

            case 4:
                _podrazdName = getDataFromBicryptCert(155, 100).trim();
                break;

            case 10:
                _podrazdName = "";
                break;

            default:
                break;
        }

        switch ( _version )
        {
            case 1:
            case 2:
            case 10:
                _clockNumber = "";
                break;

            case 4:
                _clockNumber = getDataFromBicryptCert(255, 10).trim();
                break;

            default:
                break;
        }

        switch ( _version )
        {
            case 1:
            case 2:
            case 10:
                _snils = "";
                break;

            case 4:
                _snils = getDataFromBicryptCert(265, 11).trim();
                break;

            default:
                break;
        }

        switch ( _version )
        {
            case 1:
            case 2:
                _publicKeyCryptoSoftShortName = getDataFromBicryptCert(254, 5).trim();
                break;

            case 4:
                _publicKeyCryptoSoftShortName = getDataFromBicryptCert(276, 5).trim();
                break;

            case 10:
                _publicKeyCryptoSoftShortName = getDataFromBicryptCert(173, 5).trim();
                break;

            default:
                break;
        }

        // Для версии 1 тип ключа определяется в сертификате.
        switch ( _version )
        {
            case 1:
                _keyType = getDataFromBicryptCert(259, 1).charAt(0);
                break;

            case 2:
            case 4:
            case 10:
                _keyType = _keyIdent.charAt(8);
                break;

            default:
                break;
        }

        Calendar tmpDate = Calendar.getInstance();
        try
        {
            switch ( _version )
            {
                case 1:
                case 2:
                    tmpDate.setTime(format.parse(getDataFromBicryptCert(260, 10)));
                    break;

                case 4:
                    // Считываем дату после блока записи об аналоге ПД.
                    tmpDate.setTime(format.parse(getDataFromBicryptCert(281, 10)));
                    break;

                case 10:
                    // Считываем дату после блока аналога ПД.
                    tmpDate.setTime(format.parse(getDataFromBicryptCert(178, 10)));
                    break;

                default:
                    break;
            }
        }
        // Не удалось преобразовать дату из считанной строки.
        // Устанавливаем её на текущую.
        catch ( ParseException ex)
        {}
        finally
        {
            _beginDate = tmpDate;
        }

        tmpDate = Calendar.getInstance();
        try
        {
            switch ( _version )
            {
                case 1:
                case 2:
                    // Считываем дату окончания действия сертификата.
                    tmpDate.setTime(format.parse(getDataFromBicryptCert(270, 10)));
                    break;

                case 4:
                    // Считываем дату окончания действия сертификата.
                    tmpDate.setTime(format.parse(getDataFromBicryptCert(291, 10)));
                    break;

                case 10:
                    // Считываем дату окончания действия сертификата.
                    tmpDate.setTime(format.parse(getDataFromBicryptCert(188, 10)));
                    break;

                default:
                    break;
            }
        }
        // Не удалось преобразовать дату из считанной строки.
        // Устанавливаем её на текущую.
        catch ( ParseException ex)
        {}
        finally
        {
            _endDate = tmpDate;
        }

        switch ( _version )
        {
            case 1:
                _authCenterAddr = "";
                break;

            case 2:
                _authCenterAddr = getDataFromBicryptCert(280, 140).trim();
                break;

            case 4:
                _authCenterAddr = getDataFromBicryptCert(301, 140).trim();
                break;

            case 10:
                _authCenterAddr = getDataFromBicryptCert(198, 170).trim();
                break;

            default:
                break;
        }

        switch ( _version )
        {
            case 1:
                _svedOtnosh = "";
                break;

            case 2:
                _svedOtnosh = getDataFromBicryptCert(420, 50).trim();
                break;

            case 4:
                _svedOtnosh = getDataFromBicryptCert(441, 50).trim();
                break;

            case 10:
                _svedOtnosh = getDataFromBicryptCert(368, 102).trim();
                break;

            default:
                break;
        }

        switch ( _version )
        {
            case 1:
            case 2:
            case 4:
                _certificateType = BicryptCertificateType.Employee;
                break;

            case 10:
                _certificateType = BicryptCertificateType.Client;
                break;

            default:
                break;
        }
    }

    /**
     * <summary>Default-конструктор класса.</summary>
     */
    public BicryptCertificate()
    {
        _unsignedContent = new byte[0];
        _version = 0;
        _publicKey = new byte[0];
        _keyIdent = "";
        _fio = "";
        _dolzhnost = "";
        _organizationKod = "";
        _podrazdName = "";
        _clockNumber = "";
        _snils = "";
        _publicKeyCryptoSoftShortName = "";
        _keyType = 'u';             // 'u' - undefined, неизвестно
        _beginDate = Calendar.getInstance();
        _endDate = Calendar.getInstance();
        _authCenterAddr = "";
        _svedOtnosh = "";
        _certificateType = BicryptCertificateType.Employee;
        _birthDate = Calendar.getInstance();
        _inn = "";
        _identityDocKod = "";
        _identityDocSeries = "";
        _identityDocNumber = "";
        _sign = new byte[0];
        _fileSign = new byte[0];
        _adminIdent = "";
        _certificate = new byte[0];
    }

    /**
     * <summary>Проверяет, является ли сертификат самоподписанным.</summary>
     * <returns>true, если идентификатор издателя совпадает с идентификатором
     * ключа из сертификата, иначе false.</returns>
     */
    public boolean isSelfIssued()
    {
        // Сертификат самоподписанный, если Id администратора, выпустившего
        // сертификат, совпадает с Id ключа из сертификата.
        return ( _adminIdent.equals(_keyIdent) );
    }

    /**
     * <summary>Проверка наличия ключа бюро, используемого для проверки
     * подписи под сертификатом, в Бикрипт базе открытых ключей. Не
     * производится проверка факта самоподписанности сертификата.</summary>
     * <param name="bok">Отредактированная Бикрипт БОК.</param>
     * <returns>true в случае, если ключ бюро найден в БОК, иначе false.
     * </returns>.
     */
    public boolean trusted(BicryptBOK bok)
    {
        PublicKey pkey = bok.findPublicKey(_adminIdent);
        return ( pkey != null);
    }

    /**
     * <summary>Проверка срока действия сертификата, наличия ключа бюро в базе
     * открытых ключей и проверка подписи под сертификатом на бюро.</summary>
     * <param name="bok">Отредактированная Бикрипт БОК.</param>
     * <param name="caseInfo">Буфер, в который записывается текстовое описание
     * причины неуспешной проверки. Перед проверкой буфер очищается.
     * </param>
     * <returns>true, если срок действия сертификата не истек, ключ бюро
     * найден в БОК и подпись под сертификатом корректна, иначе false.
     * </returns>
     */
    public boolean checkCertificate(BicryptBOK bok, StringBuffer caseInfo)
                                        throws BicryptException
    {
        // Сброс содержимого буфера с информацией по результатам проверки.
        caseInfo.delete(0, caseInfo.length());

        // Если срок действия сертификата ещё не наступил или уже истек,
        // возвращаем false, то есть ошибку проверки.
        if ( _beginDate.compareTo(Calendar.getInstance()) > 0 ||
             _endDate.compareTo(Calendar.getInstance()) < 0 )
        {
            caseInfo.append("Срок действия сертификата еще не наступил " +
                "или уже истек.");
            return false;
        }

        // Пытаемся получить из БОК информацию об открытом ключе,
        // использованном для подписи сертификата.
        if ( !trusted(bok) )
        {
            caseInfo.append("Издатель сертификата с идентификатором '" +
                _adminIdent + "' не найден в БОК.");
            return false;
        }
        // Если проверка подписи не пройдена, так же возвращаем false.
        if ( !checkCertificate((BicryptPublicKey)bok.findPublicKey(_adminIdent)) )
        {
            caseInfo.append("Некорректна ЭП под сертификатом.");
            return false;
        }

        return true;
    }

    /**
     * <summary>Проверка подписи под сертификатом.</summary>
     * <param name="publicKey">Открытый ключ из Бикрипт БОК, которым была
     * подписана ЭП сертификат - ключ бюро.</param>
     * <returns>true при корректной ЭП под сертификатом, иначе false.</returns>
     */
    public boolean checkCertificate(BicryptPublicKey publicKey)
        throws BicryptException
    {
        return publicKey.checkBuffer(_unsignedContent, _sign);
    }

    /**
     * <summary>Проверка подписи под сертификатом.</summary>
     * <param name="issuer">Сертификат издателя - сертификат бюро.</param>
     * <param name="bok">База открытых ключей, в которой должен присутствовать
     * ключ издателя.</param>
     * <returns> Пустая строка при корректной ЭП под сертификатом, иначе
     * строка, содержащая текстовое описание ошибки.</returns>
     */
    public String checkCertificate(BicryptCertificate issuer, BicryptBOK bok)
                   throws BicryptException
    {
        // Пытаемся получить из БОК информацию об открытом ключе,
        // использованном для подписи сертификата.
        PublicKey publicKey = bok.findPublicKey(issuer.getKeyIdent());
        if ( publicKey == null )
        {
            return "Ошибка поиска ключа с идентификатором '" +
                    issuer.getKeyIdent() + "'в БОК.";
        }
        // ЭП проверяется ключом издателя из БОК, а не ключом из его сертификата.
        if ( !checkCertificate((BicryptPublicKey)publicKey) )
            return "Некорректна ЭП под сертификатом Бикрипт ключа с " +
                "идентификатором '" + _keyIdent + "'.";

        return checkCertificate(issuer);
    }

    /**
     * <summary>Проверка подписи под сертификатом. По умолчанию производит
     * также проверку сроков действия сертификата и сертификата издателя.
     * </summary>
     * <param name="issuer">Сертификат издателя - сертификат бюро.</param>
     * <returns>Пустая строка при корректной ЭП под сертификатом, иначе
     * строка, содержащая текстовое описание ошибки.</returns>
     */
    public String checkCertificate(BicryptCertificate issuer)
                   throws BicryptException
        {
            return checkCertificate(issuer, true);
        }

    /**
     * <summary>Проверка подписи под сертификатом.</summary>
     * <param name="issuer">Сертификат издателя - сертификат бюро.</param>
     * <param name="withCheckTimeValidation"><b>true</b> - означает, что, в
     * дополнение к проверке правильности ЭП сертификата, будет проведена
     * проверка сроков действия сертификата и сертификата издателя.
     * <b>false</b> - проверяется только ЭП.</param>
     * <returns> Пустая строка при корректной ЭП под сертификатом, иначе
     * строка, содержащая текстовое описание ошибки.</returns>
     */
    public String checkCertificate(BicryptCertificate issuer,
                                   Boolean withCheckTimeValidation)
    throws BicryptException
    {
        BicryptPublicKey checkerKey = new BicryptPublicKey(issuer.getPublicKey(),
                                                       issuer.getKeyIdent());
        try
        {
            if ( !checkCertificate(checkerKey) )
                return "Некорректна ЭП под сертификатом Бикрипт ключа с " +
                    "идентификатором '" + _keyIdent + "'.";

            if ( !withCheckTimeValidation )
                return "";

            // Проверка времени создания/окончания сертификата.
            if ( _beginDate.compareTo(Calendar.getInstance()) > 0 ||
                 _endDate.compareTo(Calendar.getInstance()) < 0 )
            {
                return "Срок действия сертификата с идентификатором '" +
                        _keyIdent + "' еще не начался или уже истек.";
            }

            // Теперь проверяем время начала/окончания действительности ключа.
            // Если он начинает действовать в будущем или уже не действителен.
            if ( issuer.getBeginDate().compareTo(Calendar.getInstance()) > 0 ||
                 issuer.getEndDate().compareTo(Calendar.getInstance()) < 0 )
            {
                return "Срок действия сертификата с идентификатором '" +
                        issuer.getKeyIdent() + "' еще не начался " +
                        "или уже истек.";
            }
            // Все нормально.
            return "";
        }
        finally
        {
            checkerKey.close();
        }
    }

    /**
     * <summary>Сериализует Бикрипт сертификат в бинарный формат.</summary>
     * <param name="withSign"><b>true</b> - означает, что в результирующий
     * буфер будет включена подпись под сертификатом.<br /><b>false</b> - буфер
     * будет содержать только открытый ключ и данные о владельце сертификата,
     * без подписи под сертификатом.</param>
     * <returns>Двоичное представление сертификата.</returns>
     */
    public byte[] serializeToBuffer(Boolean withSign) throws BicryptException
    {
        // В сертификатах используемая в файлах сертификатов дата представлена
        // в формате dd.MM.yyyy.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try
        {
            switch ( _version )
            {
                case 0x01:
                    outputStream.write(_publicKey);
                    outputStream.write(HelperFuncs.padTo(
                                    _keyIdent.getBytes("Cp866"), Bicrypt.MAX_KEY_IDENT_LENGTH, (byte)0));
                    outputStream.write(HelperFuncs.padTo(
                                    _fio.getBytes("Cp866"), 50, (byte)0x20));
                    outputStream.write(HelperFuncs.padTo(
                                    _dolzhnost.getBytes("Cp866"), 100, (byte)0x20));
                    outputStream.write(_organizationKod.substring(0, 4).getBytes("Cp866"));
                    outputStream.write(HelperFuncs.padTo(
                                    _podrazdName.getBytes("Cp866"), 100, (byte)0x20));
                    outputStream.write(HelperFuncs.padTo(
                                    _publicKeyCryptoSoftShortName.getBytes("Cp866"),
                                    5, (byte)0x20));
                    outputStream.write(new byte[]{(byte)_keyIdent.charAt(8)});
                    outputStream.write(format.format(_beginDate.getTime()).getBytes("Cp866"));
                    outputStream.write(format.format(_endDate.getTime()).getBytes("Cp866"));
                    break;

                case 0x02:
                    outputStream.write(_publicKey);
                    outputStream.write(HelperFuncs.padTo(
                                    _keyIdent.getBytes("Cp866"), Bicrypt.MAX_KEY_IDENT_LENGTH, (byte)0));
                    outputStream.write(HelperFuncs.padTo(
                                    _fio.getBytes("Cp866"), 50, (byte)0x20));
                    outputStream.write(HelperFuncs.padTo(
                                    _dolzhnost.getBytes("Cp866"), 100, (byte)0x20));
                    outputStream.write(_organizationKod.substring(0, 4).getBytes("Cp866"));
                    outputStream.write(HelperFuncs.padTo(
                                    _podrazdName.getBytes("Cp866"), 100, (byte)0x20));
                    outputStream.write(HelperFuncs.padTo(
                                    _publicKeyCryptoSoftShortName.getBytes("Cp866"),
                                    5, (byte)0x20));
                    outputStream.write(new byte[]{(byte)_version});
                    outputStream.write(format.format(_beginDate.getTime()).getBytes("Cp866"));
                    outputStream.write(format.format(_endDate.getTime()).getBytes("Cp866"));
                    outputStream.write(HelperFuncs.padTo(
                                    _authCenterAddr.getBytes("Cp866"), 140, (byte)0x20));
                    outputStream.write(HelperFuncs.padTo(
                                    _svedOtnosh.getBytes("Cp866"), 50, (byte)0x20));
                    break;

                case 0x04:
                    outputStream.write(_publicKey);
                    outputStream.write(HelperFuncs.padTo(
                                    _keyIdent.getBytes("Cp866"), Bicrypt.MAX_KEY_IDENT_LENGTH, (byte)0));
                    outputStream.write(new byte[]{(byte)_version});
                    outputStream.write(HelperFuncs.padTo(
                                    _fio.getBytes("Cp866"), 50, (byte)0x20));
                    outputStream.write(HelperFuncs.padTo(
                                    _dolzhnost.getBytes("Cp866"), 100, (byte)0x20));
                    outputStream.write(_organizationKod.substring(0, 4)
                                                    .getBytes("Cp866"));
                    outputStream.write(HelperFuncs.padTo(
                                    _podrazdName.getBytes("Cp866"), 100, (byte)0x20));
                    outputStream.write(HelperFuncs.padTo(
                                    _clockNumber.getBytes("Cp866"), 10, (byte)0x20));
                    outputStream.write(HelperFuncs.padTo(
                                    _snils.getBytes("Cp866"), 11, (byte)0x20));
                    outputStream.write(HelperFuncs.padTo(
                                    _publicKeyCryptoSoftShortName.getBytes("Cp866"),
                                    5, (byte)0x20));
                    outputStream.write(format.format(_beginDate.getTime()).getBytes("Cp866"));
                    outputStream.write(format.format(_endDate.getTime()).getBytes("Cp866"));
                    outputStream.write(HelperFuncs.padTo(
                                    _authCenterAddr.getBytes("Cp866"), 140, (byte)0x20));
                    outputStream.write(HelperFuncs.padTo(
                                    _svedOtnosh.getBytes("Cp866"), 50, (byte)0x20));
                    break;

                case 0x0A:
                    outputStream.write(_publicKey);
                    outputStream.write(HelperFuncs.padTo(
                                    _keyIdent.getBytes("Cp866"), Bicrypt.MAX_KEY_IDENT_LENGTH, (byte)0));
                    outputStream.write(new byte[]{(byte)_version});
                    outputStream.write(HelperFuncs.padTo(
                                    _fio.getBytes("Cp866"), 100, (byte)0x20));
                    if ( _birthDate != null )
                        outputStream.write(format.format(_birthDate.getTime()).getBytes("Cp866"));
                    else
                    {
                        // Дата рождения не задана - записываются нулевые байты.
                        outputStream.write(new byte[10]);
                    }
                    outputStream.write(HelperFuncs.padTo(
                                    _inn.getBytes("Cp866"), 20, (byte)0x20));
                    outputStream.write(HelperFuncs.padTo(
                                    _identityDocKod.getBytes("Cp866"), 2, (byte)0x20));
                    outputStream.write(HelperFuncs.padTo(
                                    _identityDocSeries.getBytes("Cp866"), 20, (byte)0x20));
                    outputStream.write(HelperFuncs.padTo(
                                    _identityDocNumber.getBytes("Cp866"), 20, (byte)0x20));
                    outputStream.write(HelperFuncs.padTo(
                                    _publicKeyCryptoSoftShortName.getBytes("Cp866"),
                                     5, (byte)0x20));
                    outputStream.write(format.format(_beginDate.getTime()).getBytes("Cp866"));
                    outputStream.write(format.format(_endDate.getTime()).getBytes("Cp866"));
                    outputStream.write(HelperFuncs.padTo(_authCenterAddr.getBytes("Cp866"),
                                     170, (byte)0x20));
                    outputStream.write(HelperFuncs.padTo(_svedOtnosh.getBytes("Cp866"),
                                     102, (byte)0x20));
                    break;

                default:
                    break;
            }

            if ( withSign )
            {
                BicryptFileSign signer = new BicryptFileSign();
                byte[] sign = signer.createFileSign(_sign, _adminIdent);
                outputStream.write(sign);
            }
        }
        catch ( IOException ex )
        {
            throw new BicryptException(BicryptError.ERR_BAD_PARAM,
                                   "Ошибка сериализации сертификата: " +
                                   ex.getMessage());
        }

        return outputStream.toByteArray();
    }

    /**
     * <summary>Сериализует Бикрипт сертификат в бинарный формат вместе с
     * подписью под сертификатом.</summary>
     * <returns>Двоичное представление сертификата.</returns>
     */
    public byte[] serializeToBuffer() throws BicryptException{
        return serializeToBuffer(true);
    }

    // Длина сертификата для указанной версии сертификата.
    private final int Vers1Length = 256+32+50+100+4+100+5+1+10+10;
    private final int Vers2Length = 256+32+50+100+4+100+5+1+10+10+140+50;
    private final int Vers4Length = 256+32+1+50+100+4+100+10+11+5+10+10+140+50;
    private final int Vers10Length = 256+32+1+100+10+20+2+20+20+5+10+10+170+102;

    private final int Vers1ComN = 3;
    private final int Vers2ComN = 3;
    private final int Vers4ComN = 4;
    private final int Vers10ComN = 3;

    /**
     * <summary>Длина записи сертификата в отредактированной базе открытых
     * ключей Бикрипт для версии сертификата.</summary>
     */
    public int getBokRecordLength() throws BicryptException
    {
        switch ( _version )
        {
            case 0x01:
            case 0x02:
                return 864;

            case 0x04:
                return 1152;

            case 0x0A:
                return 864;

            default:
                throw new BicryptException(BicryptError.ERR_BAD_PARAM,
                                    "Не поддерживаемая версия сертификата. " +
                                                "Version = '" + _version + "'.");
        }
    }
} // BicryptCertificate class.
