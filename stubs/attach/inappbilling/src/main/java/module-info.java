// Stand-in for the com.gluonhq.attach.inappbilling module: in-app purchases, always unpaid here.
module com.gluonhq.attach.inappbilling {
    requires java.logging;
    requires transitive javafx.base;
    requires transitive javafx.graphics;

    exports com.gluonhq.attach.inappbilling;
    // Product and ProductOrder are filled from JSON by reflection.
    opens com.gluonhq.attach.inappbilling;
}
