/**
 * Stand-in for the maker's data-connection library: observables with a state, a data provider
 * that runs readers and writers in the background, REST and file data sources, and converters.
 */
module com.gluonhq.connect {
    requires transitive javafx.base;
    requires transitive javafx.graphics;
    requires transitive java.json;
    requires transitive java.xml.bind;
    requires java.logging;

    exports com.gluonhq.connect;
    exports com.gluonhq.connect.converter;
    exports com.gluonhq.connect.provider;
    exports com.gluonhq.connect.source;
    exports com.gluonhq.impl.connect.provider;
}
