/*
 * Binds a declaration descriptor to a receiver type and an optional type context, which it exposes
 * as ContextProvider; toString names only the declaration descriptor.
 */
package app.descriptor

import app.context.TypeContext
import app.types.KotlinType

class DeclarationContext(
    val declarationDescriptor: DeclarationDescriptor,
    receiverType: KotlinType,
    context: TypeContext?,
    descriptor: TypedDescriptor?,
) : TypedContext(receiverType, descriptor), ContextProvider {

    override val context: TypeContext?

    init {
        this.context = context
    }

    override fun toString(): String {
        return "Cxt { $declarationDescriptor }"
    }
}
