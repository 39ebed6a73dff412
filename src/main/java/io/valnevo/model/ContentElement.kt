package io.valnevo.model

/**
 * An element whose content is fetched from src.
 */
interface ContentElement : IElement
{
    var src: String?
}
