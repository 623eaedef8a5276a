/*
 * A private lambda that adds two Doubles, visible only within this file.
 */
package app.garsavik.ui

private val StoryPlusFirst = { a: Double, b: Double -> a + b }
