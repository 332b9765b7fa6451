/*
 * A key is valid unless it is null, empty or only whitespace.
 */
package com.lanbezo.admobmediation

object FAdsKeyValidator {
    @JvmStatic
    fun isValidKey(key: String?): Boolean = !key.isNullOrBlank()
}
