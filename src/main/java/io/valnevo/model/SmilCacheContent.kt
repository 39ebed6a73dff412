package io.valnevo.model

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * The server's list of content to keep cached: <cachecontent><url>…</url>…</cachecontent>.
 */
@Root(name = "cachecontent", strict = false)
class SmilCacheContent
{
    @field:ElementList(entry = "url", inline = true, required = false)
    var urls: List<String> = ArrayList()
}
