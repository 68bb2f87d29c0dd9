/*
 * Tracks the observable fields of one item in a CloudLink list so that local edits are sent to the
 * server. track snapshots each field's current value into proxy and attaches one listener per
 * field; untrack clears the snapshot and detaches those listeners. A listener sends an update only
 * when the new value differs from the proxy value, then records it. Values set through
 * IncomingSseProcessor.applySseUpdate, which writes the proxy first, are therefore not echoed
 * back.
 */
package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.connect.provider.DataProvider;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class ListDataSkel<E> extends DataSkel<E, GluonObservableListImpl<E>> {

    private final static Logger LOG = Logger.getLogger(ListDataSkel.class.getName());

    @Override
    public void track(GluonObservableListImpl<E> observable) {
        // Clears any earlier snapshot so a repeated track starts from the current field values.
        proxy.clear();
        Map<String, ObservableValue> observableFields = observable.getMetadata().getObservables(getObject());
        for (Map.Entry<String, ObservableValue> entry : observableFields.entrySet()) {
            proxy.put(entry.getKey(), entry.getValue().getValue());
            entry.getValue().addListener(getChangeListener(entry.getKey(), observable));
        }
    }

    @Override
    public void untrack(GluonObservableListImpl<E> observable) {
        proxy.clear();
        // Fields come from the metadata again, so a field with no stored listener is skipped.
        Map<String, ObservableValue> observableFields = observable.getMetadata().getObservables(getObject());
        for (Map.Entry<String, ObservableValue> entry : observableFields.entrySet()) {
            ChangeListener changeListener = removeChangeListener(entry.getKey());
            if (changeListener != null) {
                entry.getValue().removeListener(changeListener);
            }
        }
    }

    @Override
    public ChangeListener createChangeListener(final String key, final GluonObservableListImpl<E> list) {
        return (ObservableValue observable, Object oldValue, Object newValue) -> {
            try {
                Object proxyValue = proxy.get(key);
                LOG.log(Level.FINE, "Proxy: " + proxyValue + ", NewValue: " + newValue);
                // Null-safe difference test. A proxy of null with a new value "x" sends; "x" and
                // "x" sends nothing; "x" then null sends.
                if ((proxyValue == null && newValue != null) || (proxyValue != null && !proxyValue.equals(newValue))) {
                    GluonCloudUpdateFieldReader<E> updateFieldReader = new GluonCloudUpdateFieldReader<>(key, list, getObject(), getUid(), getOperationMode());
                    DataProvider.retrieveObject(updateFieldReader);
                    // Recorded after the update is issued, so the same value arriving again does
                    // not resend. Exceptions are printed instead of propagating to the property
                    // that fired the change.
                    proxy.put(key, newValue);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        };
    }

}
