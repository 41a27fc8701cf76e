/* Stand-in for the Purchasely SDK's presentation types (see io.purchasely.ext.Purchasely). */
package io.purchasely.ext.presentation

sealed class PLYPresentationBase {
    class Loaded(val type: PLYPresentationType) : PLYPresentationBase()
}

enum class PLYPresentationType {
    NORMAL
}
