/*
 * On construction, builds a lowercase hex SHA-1 of the app's first signing certificate, which
 * validSignature compares with the stored hexRelease value. A failure while reading the package
 * info or hashing, and a mismatch, both raise IllegalStateException.
 */
package io.valnevo.utils.signature

import android.content.Context
import android.content.pm.PackageManager

import java.security.MessageDigest

class Signature (context: Context){

    private val hexRelease: StringBuilder = StringBuilder().append("d3a1f5920eedd917ba64f2670387372688b23ea9")
    private val hexString = StringBuilder()

    init {
        try {
            val pm = context.packageManager
            val packageInfo = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            val signatures = packageInfo.signatures!!

            val md = MessageDigest.getInstance("SHA1")
            val digest = md.digest(signatures.first().toByteArray())

            for (aDigest in digest) {
                // OR-ing with 0x100 always gives three hex digits, so substring(1, 3) keeps two
                // with any leading zero, e.g. byte 0x0A gives 10a and then 0a.
                val h = Integer.toHexString((aDigest.toInt() and 0xFF) or 0x100).substring(1, 3)
                hexString.append(h)
            }

        } catch (e: Exception) {
            throw IllegalStateException("Application invalid")
        }

    }

    fun validSignature(){
        if(hexString.toString() != hexRelease.toString()){
            throw IllegalStateException("Application invalid")
        }
    }

}
