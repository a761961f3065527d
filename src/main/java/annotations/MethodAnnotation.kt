/*
 * Declares a marker annotation for functions, readable through reflection at runtime and shown in
 * generated documentation.
 */
package annotations

@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class MethodAnnotation
