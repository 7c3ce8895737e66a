/*
 * Declares an annotation for functions that carries a message string.
 */
package io.bitbucket.dsmoons.framework.odk

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Runtime retention keeps the annotation and its message readable through reflection.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Experimental(val message: String)
