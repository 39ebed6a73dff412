/*
 * Maps a layout region: only regionName is required, the bounds default to 0 and sync to null, and
 * RegionGeometry turns the bounds into the renderer's clip-space centre and scale.
 */
package io.valnevo.model

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

/**
 * A screen region in root-layout pixels; content names it by regionName.
 */
@Root(name = "region", strict = false)
class Region
{
    @field:Attribute(name = "regionName")
    var name: String = ""

    @field:Attribute(name = "left", required = false)
    var left: Int = 0

    @field:Attribute(name = "top", required = false)
    var top: Int = 0

    @field:Attribute(name = "width", required = false)
    var width: Int = 0

    @field:Attribute(name = "height", required = false)
    var height: Int = 0

    // Kept as text; SmilModelTest expects the string "true" here, not a boolean.
    @field:Attribute(name = "sync", required = false)
    var sync: String? = null

    override fun toString(): String
    {
        return "Region name=$name left=$left top=$top width=$width height=$height sync=$sync"
    }
}
