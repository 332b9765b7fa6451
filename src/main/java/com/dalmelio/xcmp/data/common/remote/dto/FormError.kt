package com.dalmelio.xcmp.data.common.remote.dto

/**
 * Why the consent form could not be shown or finished: 1 internal or server error, 2 no answer
 * from the server, 5 an error reported by the dialog itself.
 */
data class FormError(val code: Int, val message: String)
