package com.lanlaren.metroapp

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and the signature string must match onConfirmPasswordChange(String) on AuthViewModel.
 */
private class ConfirmPasswordChangeReference(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    AuthViewModel::class.java,
    "onConfirmPasswordChange",
    "onConfirmPasswordChange(Ljava/lang/String;)V",
    0,
), Function1<String, Unit> {
    override fun invoke(p1: String) {
        (receiver as AuthViewModel).onConfirmPasswordChange(p1)
    }
}
