/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.ui.adapter;

/** Marker of data types that can be added to a {@link MyBaseAdapter} as they are. */
public interface AdapterEntity {
}
