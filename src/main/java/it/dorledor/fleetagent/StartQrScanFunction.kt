package it.dorledor.fleetagent

import kotlin.jvm.internal.FunctionReferenceImpl

internal class StartQrScanFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "startQrScan", "startQrScan()V", 0), Function0<Any?> {

    override fun invoke() = (receiver as MainActivity).startQrScan()
}
