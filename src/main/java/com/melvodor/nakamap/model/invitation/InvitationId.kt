/*
 * Uid keeps code empty; Code stores the same value in uid and code.
 */
package com.melvodor.nakamap.model.invitation

sealed class InvitationId(
    val uid: String,
    val code: String
) {
    class Uid(value: String) : InvitationId(uid = value, code = "")
    class Code(value: String) : InvitationId(uid = value, code = value)
}
