/*
 * An immutable width and height pair; Lombok generates its getters, equals and hashCode.
 */
package indi.mopelotus.musichud.client.ui.hud.metadata;

import lombok.Value;

/** A HUD element's size in GUI units. */
@Value
public class Layout {
    float width;
    float height;
}
