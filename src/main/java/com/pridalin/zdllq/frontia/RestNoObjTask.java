/*
 * A RestTask for responses whose data is not needed: a null data value becomes a new Object, so
 * the converted result is never null.
 */
package com.pridalin.zdllq.frontia;

import android.content.Context;

public abstract class RestNoObjTask extends RestTask<Object> {

    public RestNoObjTask(Context context, String url) {
        super(context, url);
    }

    @Override
    protected Object convertFromObject(Object object) throws Exception {
        return object == null ? new Object() : object;
    }

}
