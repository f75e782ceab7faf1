// Stand-in for the annotations library: @Nls that may stand on a type, and ApiStatus.
package org.jetbrains.annotations

@Target(AnnotationTarget.TYPE) annotation class Nls

class ApiStatus { annotation class ScheduledForRemoval }
