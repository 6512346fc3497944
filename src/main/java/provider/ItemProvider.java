/*
 * Declares two calls: one returning a raw List of items, one building an Object from a Context.
 */
package provider;

import android.content.Context;

import java.util.List;

public interface ItemProvider<T> {

    List getItems();

    Object create(Context context);

}
