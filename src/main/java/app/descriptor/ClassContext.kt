/*
 * Pairs a class descriptor with a receiver type and an optional type context, which it exposes as
 * ContextProvider; toString shows the type and the class descriptor.
 */
package app.descriptor

import app.context.TypeContext
import app.types.KotlinType

class ClassContext(
    private val classDescriptor: ClassDescriptor,
    receiverType: KotlinType,
    context: TypeContext?,
    descriptor: TypedDescriptor?
) :
    TypedContext(receiverType, descriptor), ContextProvider {

    override val context: TypeContext?

    init {
        this.context = context
    }

    override fun toString(): String {
        return "$type: Ctx { $classDescriptor }"
    }
}
