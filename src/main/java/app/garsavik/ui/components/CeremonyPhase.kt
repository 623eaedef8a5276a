/*
 * Declares the six named phases of a ceremony, from ENTER to EXIT.
 */
package app.garsavik.ui.components

internal enum class CeremonyPhase { ENTER, SHAKE, BURST, REVEAL, COLLECT, EXIT }
