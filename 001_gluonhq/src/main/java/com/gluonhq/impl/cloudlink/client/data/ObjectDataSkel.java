/*
 * Tracks the observable fields of a standalone CloudLink object so that local edits are sent to
 * the server. track records each field's current value in proxy and attaches a per-field listener,
 * and untrack clears the record and detaches them. A listener issues a field update only when the
 * new value differs from the proxy value. Values first written to the proxy by
 * IncomingSseProcessor therefore do not trigger a send.
 */
package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.connect.provider.DataProvider;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class ObjectDataSkel<T> extends DataSkel<T, GluonObservableObjectImpl<T>> {

    private final static Logger LOG = Logger.getLogger(ObjectDataSkel.class.getName());

    @Override
    public void track(GluonObservableObjectImpl<T> observable) {
        // Starts from an empty snapshot, so re-tracking reflects the object's current values.
        proxy.clear();
        Map<String, ObservableValue> observableFields = observable.getMetadata().getObservables(getObject());
        for (Map.Entry<String, ObservableValue> entry : observableFields.entrySet()) {
            proxy.put(entry.getKey(), entry.getValue().getValue());
            entry.getValue().addListener(getChangeListener(entry.getKey(), observable));
        }
    }

    @Override
    public void untrack(GluonObservableObjectImpl<T> observable) {
        proxy.clear();
        Map<String, ObservableValue> observableFields = observable.getMetadata().getObservables(getObject());
        for (Map.Entry<String, ObservableValue> entry : observableFields.entrySet()) {
            // Only listeners stored under the field key are removed; fields without one are
            // skipped.
            ChangeListener changeListener = removeChangeListener(entry.getKey());
            if (changeListener != null) {
                entry.getValue().removeListener(changeListener);
            }
        }
    }

    @Override
    public ChangeListener createChangeListener(final String key, final GluonObservableObjectImpl<T> observableObject) {
        return (ObservableValue observable, Object oldValue, Object newValue) -> {
            Object proxyValue = proxy.get(key);
            LOG.log(Level.FINE, "Proxy: " + proxyValue + ", NewValue: " + newValue);
            // Same null-safe test as the list version. Unlike that version, no try/catch surrounds
            // it, so an exception reaches the property notifying the change.
            if ((proxyValue == null && newValue != null) || (proxyValue != null && !proxyValue.equals(newValue))) {
                // Built without a list or uid, unlike the list item variant, because the target is
                // the standalone object.
                GluonCloudUpdateFieldReader<T> updateFieldReader = new GluonCloudUpdateFieldReader<>(key, observableObject, getOperationMode());
                DataProvider.retrieveObject(updateFieldReader);
                proxy.put(key, newValue);
            }
        };
    }
}
