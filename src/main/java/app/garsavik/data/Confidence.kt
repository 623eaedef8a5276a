/*
 * A two-level confidence rating: HIGH or LOW.
 */
package app.garsavik.data

enum class Confidence { HIGH, LOW }
