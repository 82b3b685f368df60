// Stand-in for the maker's multiplatform shims (fleet.multiplatform.shims), which are not published:
// on the JVM an atomic reference is java.util.concurrent's.
package fleet.multiplatform.shims

typealias AtomicRef<T> = java.util.concurrent.atomic.AtomicReference<T>
