/*
 * Maps a <meta> element of optional player settings: logging, content, orientation, sync server
 * and group details, screenshots, restarts and log collection. Every attribute is nullable, so an
 * absent one stays null and callers must supply their own default.
 */
package io.valnevo.model

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

@Root(name = "meta", strict = false)
class Meta
{
    @field:Attribute(name = "log", required = false)
    var log:Boolean? = null

    // Parsed as an integer, so a non-numeric value makes deserialization of the element fail.
    @field:Attribute(name = "content", required = false)
    var content:Int? = null

    @field:Attribute(name = "orientation", required = false)
    var orientation:String? = null

    @field:Attribute(name = "syncServerUrl", required = false)
    var syncServerUrl:String? = null

    @field:Attribute(name = "syncDeviceId", required = false)
    var syncDeviceId:String? = null

    @field:Attribute(name = "syncGroupIds", required = false)
    var syncGroupIds:String? = null

    @field:Attribute(name = "syncGroupName", required = false)
    var syncGroupName:String? = null

    @field:Attribute(name = "screenshot", required = false)
    var screenshot:Int? = null

    @field:Attribute(name = "restart", required = false)
    var restart:Int? = null

    @field:Attribute(name = "collectLogs", required = false)
    var collectLogs:Boolean? = null

    // Prints only a subset; the sync device and group fields and collectLogs are left out.
    override fun toString(): String
    {
        return "meta " +
                " log=" + log +
                " content=" + content +
                " orientation=" + orientation +
                " syncServerUrl=" + syncServerUrl +
                " screenshot=" + screenshot +
                " restart=" + restart
    }
}
