/*
 * Maps a video element shown in a named region; id, src and region stay null when their attributes
 * are absent.
 */
package io.valnevo.model

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

@Root(name = "video", strict = false)
class Video : RegionContentElement
{
    @field:Attribute(name = "id", required = false)
    override var id:String? = null

    @field:Attribute(name = "src", required = false)
    override var src:String? = null

    @field:Attribute(name = "region", required = false)
    override var region:String? = null

    // Defaults to an empty string rather than null, so an absent syncId reads as empty.
    @field:Attribute(name = "syncId", required = false)
    override var syncId:String? = ""

    override fun toString(): String
    {
        return "Video id=$id region=$region src=$src"
    }
}
