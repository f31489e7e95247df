package app.rentato

import d1.ClassDescriptor
import l1.LookupLocation
import n1.JavaResolverCache
import p1.PackageFragmentProvider
import t1.ElementKind
import t1.JavaClass

class ClassDescriptorResolver(
    val packageFragmentProvider: PackageFragmentProvider,
    private val javaResolverCache: JavaResolverCache
) {

    /**
     * Resolves the descriptor of the given Java class: source classes come from the resolver cache,
     * nested classes from the inner classes scope of their outer class, all others from their package fragment
     *
     * @param javaClass the Java class to resolve
     * @return the resolved ClassDescriptor, or null if it could not be found
     */
    fun resolveClass(javaClass: JavaClass): ClassDescriptor? {
        val fqName = javaClass.fqName
        // A source class with a name goes only through the cache; a null from the cache is
        // returned, with no outer-class or package fallback.
        if (fqName != null && javaClass.originKind == ElementKind.SOURCE) {
            return javaResolverCache.resolve(fqName)
        }

        val outerClass: JavaClass? = javaClass.outerClass
        if (outerClass != null) {
            // Recurses up to the outermost class, so if any enclosing class fails to resolve, this
            // one resolves to null too.
            val parent = resolveClass(outerClass)
            return parent?.unsubstitutedInnerClassesScope
                ?.getContributedClassifier(javaClass.name, LookupLocation.FROM_JAVA_LOADER) as? ClassDescriptor
        }

        // look for a package
        if (fqName == null) return null
        val parent = fqName.parent()
        // Only the first fragment of the parent package is searched.
        val packageFragment = packageFragmentProvider.getPackageFragments(parent).firstOrNull()
        return packageFragment?.findClass(javaClass)
    }
}
