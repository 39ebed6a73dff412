/*
 * Adds a target region name and sync identifier to ContentElement.
 */
package io.valnevo.model

interface RegionContentElement : ContentElement
{
    var region: String?
    var syncId: String?
}
