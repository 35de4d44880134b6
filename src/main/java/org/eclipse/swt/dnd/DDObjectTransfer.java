/*
 * Moves arrays of the subclass's element type through ByteArrayTransfer by using Java
 * serialization. Writing serializes the whole array into bytes, and reading deserializes those
 * bytes through a class filter. The type names and ids start empty, so subclasses must call
 * setTypeNames before the transfer can match any data. I/O and class-lookup errors are recorded in
 * MessageStack instead of being thrown.
 */
package org.eclipse.swt.dnd;

import com.galretia.utils.MessageStack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.ParameterizedType;

public abstract class DDObjectTransfer<T> extends ByteArrayTransfer {

    private int[] typeIds = new int[] {};
    private String[] typeNames = new String[] {};

    @Override
    public final void javaToNative(Object object, TransferData data) {
        // DND.error throws, so the cast below only runs for objects that checkMyType accepted.
        if (!checkMyType(object) || !isSupportedType(data)) {
            DND.error(DND.ERROR_INVALID_DATA);
        }

        @SuppressWarnings("unchecked")
        final T[] myTypes = (T[]) object;

        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(myTypes);
            final byte[] buffer = out.toByteArray();
            oos.close();

            super.javaToNative(buffer, data);
        } catch (final IOException e) {
            MessageStack.getInstance().addException(e);
        }
    }

    @Override
    public final Object nativeToJava(TransferData data) {

        if (!isSupportedType(data)) {
            return null;
        }

        // A null buffer means no native data was available.
        final byte[] buffer = (byte[]) super.nativeToJava(data);
        if (buffer == null) {
            return null;
        }

        try {
            final ByteArrayInputStream in = new ByteArrayInputStream(buffer);
            // The filter set next reads the subclass's type argument, so the subclass must
            // directly extend this class with a concrete type: FooTransfer extends
            // DDObjectTransfer<Foo> yields "java.lang.String;java.util.Date;<Foo's name>;!*".
            final ObjectInputStream ois = new ObjectInputStream(in);
            // Only the transfer's own type, and the strings and dates that it holds, are read
            ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;java.util.Date;"
                    + ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0].getTypeName() + ";!*"));
            T[] values = null;

            try {
                @SuppressWarnings("unchecked")
                final T[] deserialize = (T[]) ois.readObject();
                values = deserialize;
            } catch (final ClassNotFoundException e) {
                MessageStack.getInstance().addException(e);
            }
            ois.close();
            return values;
        } catch (final IOException e) {
            MessageStack.getInstance().addException(e);
        }
        return null;
    }

    @Override
    protected final String[] getTypeNames() {
        return this.typeNames;
    }

    @Override
    protected final int[] getTypeIds() {
        return this.typeIds;
    }

    protected abstract boolean checkMyType(final Object object);

    /**
     * Both arrays are replaced together, so each id stays at the same index as its registered
     * name.
     */
    protected final void setTypeNames(String[] typeNames) {
        this.typeNames = typeNames;
        typeIds = new int[this.typeNames.length];
        for (int i = 0; i < typeNames.length; i++) {
            this.typeIds[i] = registerType(this.typeNames[i]);
        }
    }
}
