/*
 * Encrypts and decrypts strings with an RSA key pair kept in the Android Keystore under a fixed
 * alias. The keystore is loaded when the object is built, and the key pair is created on first use
 * if the alias is missing; after that, both keys come from the store. Ciphertext travels as Base64
 * text, and every failure surfaces as a RuntimeException.
 */
package co.bribetix.android.ohajiki.browser

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Base64DataException

import co.bribetix.android.ohajiki.generateUuid

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.PublicKey
import java.util.Calendar

import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.security.auth.x500.X500Principal

@Suppress("DEPRECATION")
class KeyStoreCipher(private val context: Context) {
  companion object {
    private val tag = String.generateUuid()
    /**
     * Must be assigned before it is read, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var instance: KeyStoreCipher
  }
  private val transformation = "RSA/ECB/PKCS1Padding"
  private val keyProvider = "AndroidKeyStore"
  private val keyAlias = "iNMTFVyLsosDeCU8KQJJzQRw"
  private val keyStore: KeyStore
  init {
    try {
      keyStore = KeyStore.getInstance(keyProvider).apply {
        // The Android Keystore takes no stream, so load(null) only opens it.
        load(null)
      }
    } catch (e: IOException) {
      throw RuntimeException("I/O Exception")
    } catch (e: GeneralSecurityException) {
      throw RuntimeException("Security Exception")
    }
  }

  /**
   * Checks the alias on each access and creates the pair when it is missing, so the first call
   * from either key getter makes the keys.
   */
  private val publicKey: PublicKey
    get() {
      try {
        return if (keyStore.containsAlias(keyAlias)) {
          keyStore.getCertificate(keyAlias).publicKey
        } else {
          createKeyPair().public
        }
      } catch (e: GeneralSecurityException) {
        throw RuntimeException("Security Exception")
      }
    }
  private val privateKey: PrivateKey
    get() {
      try {
        return if (keyStore.containsAlias(keyAlias)) {
          keyStore.getKey(keyAlias, null) as PrivateKey
        } else {
          createKeyPair().private
        }
      } catch (e: GeneralSecurityException) {
        throw RuntimeException("Security Exception")
      }
    }

  /**
   * From Android M the pair uses KeyGenParameterSpec with ECB and PKCS#1 padding; below M it uses
   * KeyPairGeneratorSpec with a certificate valid 100 years from now and serial number 1. Either
   * way, generateKeyPair stores it under keyAlias, so later containsAlias checks find it.
   */
  private fun createKeyPair(): KeyPair {
    val keyPairGenerator: KeyPairGenerator
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      try {
        keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, keyProvider)
        val builder = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .apply {
              this.setBlockModes(KeyProperties.BLOCK_MODE_ECB)
              this.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
              this.setRandomizedEncryptionRequired(false)
            }
        keyPairGenerator.initialize(builder.build())
      } catch (e: NoSuchAlgorithmException) {
        throw RuntimeException("Algorithm exception")
      } catch (e: NoSuchProviderException) {
        throw RuntimeException("Provider exception")
      } catch (e: InvalidAlgorithmParameterException) {
        throw RuntimeException("Parameter exception")
      }
    } else {
      try {
        keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, keyProvider)
        val start = Calendar.getInstance().apply {}
        val end = Calendar.getInstance().apply {
          add(Calendar.YEAR, 100)
        }
        @Suppress("DEPRECATION")
        val spec = KeyPairGeneratorSpec.Builder(context).apply {
          this.setAlias(keyAlias)
          this.setSubject(X500Principal("CN=" + keyAlias + ", O=Android Authority"))
          this.setSerialNumber(BigInteger.ONE)
          this.setStartDate(start.time)
          this.setEndDate(end.time)
        }.build()
        keyPairGenerator.initialize(spec)
      } catch (e: NoSuchAlgorithmException) {
        throw RuntimeException("Algorithm exception")
      } catch (e: NoSuchProviderException) {
        throw RuntimeException("Provider exception")
      } catch (e: InvalidAlgorithmParameterException) {
        throw RuntimeException("Parameter exception")
      }
    }
    return keyPairGenerator.generateKeyPair()
  }
  /**
   * The text is encoded as UTF-8. Closing the CipherOutputStream finishes the cipher, so the byte
   * array is complete before it is read. Base64.DEFAULT inserts line breaks into the output.
   */
  fun encrypt(input: String): String {
    try {
      val cipher = Cipher.getInstance(transformation).apply {
        init(Cipher.ENCRYPT_MODE, publicKey)
      }
      val outputStream = ByteArrayOutputStream()
      CipherOutputStream(outputStream, cipher).apply {
        write(input.toByteArray(StandardCharsets.UTF_8))
        close()
      }
      return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
    } catch(e: GeneralSecurityException) {
      throw RuntimeException("Encryption failed " + e.toString())
    } catch(e: Base64DataException) {
      throw RuntimeException("Bad Base64 " + e.toString())
    } catch(e: Exception) {
      throw RuntimeException("Exception " + e.toString())
    }
  }
  /**
   * Reads the decrypted stream one byte at a time until -1, then copies the bytes into an array
   * and decodes it as UTF-8. The final catch drops the cause's message.
   */
  fun decrypt(input: String): String {
    try {
      val cipher = Cipher.getInstance(transformation).apply {
        init(Cipher.DECRYPT_MODE, privateKey)
      }
      val cipherInputStream = CipherInputStream(ByteArrayInputStream(
          Base64.decode(
              input, Base64.DEFAULT)), cipher).apply {}
      val values = ArrayList<Byte>().apply {}
      var nextByte: Int
      do {
        nextByte = cipherInputStream.read()
        if (nextByte != -1) {
          values.add(nextByte.toByte())
        }
      } while (nextByte != -1)
      val bytes = ByteArray(values.size)
      for (i in 0 until bytes.size) {
        bytes[i] = values[i]
      }
      return String(bytes, 0, bytes.size, StandardCharsets.UTF_8)
    } catch(e: GeneralSecurityException) {
      throw RuntimeException("Decryption failed " + e.toString())
    } catch(e: Base64DataException) {
      throw RuntimeException("Bad Base64 " + e.toString())
    } catch(e: Exception){
      throw RuntimeException("Exception")
    }
  }
}
