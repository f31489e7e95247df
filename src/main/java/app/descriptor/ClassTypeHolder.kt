/*
 * Wraps a class descriptor as a typed descriptor whose type is that descriptor's default type;
 * equality and hash code depend only on the wrapped descriptor.
 */
package app.descriptor

import app.types.SimpleType

/**
 * A [TypedDescriptor] based on a [ClassDescriptor].
 *
 */
open class ClassTypeHolder(private val classDescriptor: ClassDescriptor, enclosing: ClassTypeHolder?) : TypedDescriptor, DescriptorHolder {

    /**
     * Falls back to this holder itself when no enclosing holder is passed, so the field is never
     * null.
     */
    private val enclosing = enclosing ?: this

    private val descriptor = classDescriptor

    override val type: SimpleType
        get() = classDescriptor.defaultType

    override fun equals(other: Any?): Boolean {
        return classDescriptor == (other as? ClassTypeHolder)?.classDescriptor
    }

    override fun hashCode(): Int {
        return classDescriptor.hashCode()
    }

    final override fun getClassDescriptor(): ClassDescriptor {
        return classDescriptor
    }

    override fun toString(): String {
        return "Class{$type}"
    }
}
