/*
 * Stand-in: part of a small working replacement of the Box Android SDK (not served by any
 * registry here), with only the members this project calls. A request, done on the signed-in user's ItemStore; store failures become Box's HTTP statuses.
 */
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;
import com.selnenia.standin.store.ItemStore;

import java.io.IOException;
import java.net.HttpURLConnection;

public abstract class BoxRequest<T> {
    final BoxSession mSession;

    BoxRequest(BoxSession session) {
        mSession = session;
    }

    abstract T run(ItemStore store) throws IOException;

    public T send() throws BoxException {
        ItemStore store = mSession.store();
        if (store == null) {
            throw new BoxException.RefreshFailure("not signed in");
        }
        try {
            return run(store);
        } catch (ItemStore.StoreException e) {
            switch (e.kind) {
                case NOT_FOUND:
                    throw new BoxException(e.getMessage(), HttpURLConnection.HTTP_NOT_FOUND);
                case CONFLICT:
                    throw new BoxException(e.getMessage(), HttpURLConnection.HTTP_CONFLICT);
                case QUOTA:
                    throw new BoxException(e.getMessage(), HttpURLConnection.HTTP_FORBIDDEN);
                default:
                    throw new BoxException(e.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST);
            }
        } catch (IOException e) {
            throw new BoxException(e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
    }

    /** The stand-in always returns every field. */
    public BoxRequest<T> setFields(String... fields) {
        return this;
    }

    @SuppressWarnings("unchecked")
    <R extends BoxItem> R item(ItemStore.Entry e) {
        return (R) BoxItem.of(e, mSession.getUser());
    }

    /** Copy, move and rename: an optional new name. */
    public abstract static class Named<T> extends BoxRequest<T> {
        String mName;

        Named(BoxSession session) {
            super(session);
        }

        public Named<T> setName(String name) {
            mName = name;
            return this;
        }
    }
}
