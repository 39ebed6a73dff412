package io.valnevo.model

/**
 * Any element of a SMIL body: par, seq, prefetch, img, video or ref.
 */
interface IElement
{
    var id: String?
}
