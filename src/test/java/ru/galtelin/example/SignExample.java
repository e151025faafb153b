/*
 * Runs a console demonstration of the library. It loads the native library from a directory,
 * creates a key pair stored in a file under a new temporary directory, signs a UTF-8 buffer and
 * checks the signature on the original data and on a copy with one changed bit. The key file is
 * deleted before its directory, because Files.delete fails on a directory that is not empty.
 */
package ru.galtelin.example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import ru.galtelin.crypto.Bicrypt;
import ru.galtelin.crypto.BicryptPrivateKey;
import ru.galtelin.crypto.BicryptPublicKey;
import ru.galtelin.crypto.HelperFuncs;
import ru.galtelin.crypto.auxiliary.KeyPair;
import ru.galtelin.crypto.enums.KeyStorageType;
import ru.galtelin.crypto.enums.PublicKeyParamSet;
import ru.galtelin.crypto.exception.BicryptError;

/**
 * Пример: загрузка библиотеки, пара ключей в файле, подпись буфера и проверка подписи.
 * Аргумент - каталог библиотеки (по умолчанию target/native, куда сборка кладет заглушку).
 * Запуск после {@code mvn -B test}:
 * {@code mvn -B -q exec:java -Dexec.mainClass=ru.galtelin.example.SignExample -Dexec.classpathScope=test}
 */
public final class SignExample {

    private SignExample() {
    }

    public static void main(String[] args) throws Exception {
        Bicrypt api = new Bicrypt();
        // With no argument the directory is target/native, resolved against the working directory.
        // getAbsolutePath makes a relative argument absolute before it is passed to loadLibrary.
        api.loadLibrary(new File(args.length > 0 ? args[0] : "target/native").getAbsolutePath());
        System.out.println("Библиотека: " + api.getBicryptVersion());

        Path dir = Files.createTempDirectory("bicrypt-example");
        Path keyFile = dir.resolve("user.key");
        // The pair uses the 256-bit TK26 parameter set and is written to keyFile inside the
        // temporary directory.
        KeyPair pair = new KeyPair(KeyStorageType.FileSystem, "00010001A", PublicKeyParamSet.D_TK26_256, 0,
                keyFile.toString());
        // The constructor reports failure through its status code rather than an exception, so the
        // status is compared with ERR_OK before either key is used.
        if (pair.getStatus() != BicryptError.ERR_OK.value()) {
            throw new IllegalStateException("Ключи не созданы, код " + pair.getStatus());
        }
        BicryptPrivateKey privateKey = pair.getPrivateKey();
        BicryptPublicKey publicKey = pair.getPublicKey();
        System.out.println("Ключ " + privateKey.getKeyIdent() + ", набор " + publicKey.getParamSet()
                + ", файл " + keyFile);

        byte[] data = "Платежное поручение N 42".getBytes(StandardCharsets.UTF_8);
        byte[] sign = privateKey.signBuffer(data);
        System.out.println("Подпись (" + sign.length + " байт): " + HelperFuncs.byteArrayToHexString(sign, true, false));
        System.out.println("Проверка подписи: " + publicKey.checkBuffer(data, sign));
        // Flipping the lowest bit of the first byte after signing means the first check should
        // print true and the second false.
        data[0] ^= 1;
        System.out.println("Проверка на измененных данных: " + publicKey.checkBuffer(data, sign));

        pair.close();
        // Only the key file is created in dir, so removing it first leaves the directory empty for
        // the next delete.
        Files.delete(keyFile);
        Files.delete(dir);
    }
}
