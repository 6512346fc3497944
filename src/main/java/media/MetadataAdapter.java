/*
 * Adapts a Source to the Extras.Converter interface by passing each request to static helpers:
 * building metadata goes to Source.Helper with the stored delegate, and comparison goes to
 * ConverterDefaults with this adapter.
 */
package media;

import android.support.v4.media.MediaMetadataCompat;

import metadata.ConverterDefaults;
import metadata.Extras;
import playback.Item;

public final class MetadataAdapter implements Extras.Converter {

    public final Source delegate;

    public MetadataAdapter(final Source delegate) {
        this.delegate = delegate;
    }

    @Override
    public final MediaMetadataCompat getMetadata(final Item item) {
        return Source.Helper.toMetadata(delegate, item);
    }

    @Override
    public boolean isSameMetadata(final MediaMetadataCompat first, final MediaMetadataCompat second) {
        return ConverterDefaults.isSameMetadata(this, first, second);
    }
}
