package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.application.ViewStackPolicy;
import com.gluonhq.impl.charm.glisten.control.skin.NavigationDrawerSkin;
import com.gluonhq.impl.charm.glisten.control.skin.navigationdrawer.FooterSkin;
import com.gluonhq.impl.charm.glisten.control.skin.navigationdrawer.HeaderSkin;
import com.gluonhq.impl.charm.glisten.control.skin.navigationdrawer.ItemSkin;

import java.util.Objects;

import javafx.beans.DefaultProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.AccessibleAttribute;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/**
 * The NavigationDrawer control is a navigation used to provide global
 * navigation and configuration access within an app. It holds an optional
 * header, an optional footer and a list of items, of which one can be
 * selected.
 *
 * <p>
 * Code example:</p>
 * <pre>
 * NavigationDrawer drawer = new NavigationDrawer();
 * NavigationDrawer.Header header = new NavigationDrawer.Header("Glisten",
 *         "Charm", new Avatar(21, new Image(RESOURCE_URL + "avatar.png")));
 * Item firstItem = new Item("First Item", MaterialDesignIcon.HOME.graphic());
 * drawer.setHeader(header);
 * drawer.getItems().addAll(firstItem);
 * </pre>
 */
@DefaultProperty("items")
public class NavigationDrawer extends Control {

    /**
     * Nothing in this class fires this event type.
     */
    public static final EventType<Event> ITEM_SELECTED = new EventType<>("ITEM_SELECTED");

    /**
     * Create a {@link NavigationDrawer}
     */
    public NavigationDrawer() {
        // Delegates down to the three-argument constructor with null header, footer and items. A
        // null items list leaves the drawer empty.
        this(null);
    }

    /**
     * Create a {@link NavigationDrawer} with items
     * @param items the items
     */
    public NavigationDrawer(ObservableList<Node> items) {
        this(null, items);
    }

    /**
     * Create a {@link NavigationDrawer} with a header
     * @param header a custom header Node
     * @param items the items
     */
    public NavigationDrawer(Node header, ObservableList<Node> items) {
        this(header, null, items);
    }

    /**
     * Create a {@link NavigationDrawer} with header and footer
     * @param header a custom header Node
     * @param footer a custom footer Node
     * @param items the items
     */
    public NavigationDrawer(Node header, Node footer, ObservableList<Node> items) {
        // The navigation-drawer class is added to the existing style classes rather than replacing
        // them.
        getStyleClass().add(DEFAULT_STYLE_CLASS);
        setHeader(header);
        setFooter(footer);
        // Null items leave the list empty. Otherwise the elements are copied into the drawer's own
        // list. The passed list instance is not kept, so later changes to it do not reach the
        // drawer.
        if (items != null) {
            this.items.setAll(items);
        }
    }

    /**
     * Accepts any Node, not only a Header. It may be null, as the shorter constructors pass.
     */
    private final ObjectProperty<Node> header = new SimpleObjectProperty<>(this, "header");

    /**
     * Returns the header.
     *
     * @return the header
     */
    public final Node getHeader() {
        return header.get();
    }

    /**
     * A custom header for this {@link NavigationDrawer}.
     *
     * @return header property.
     */
    public final ObjectProperty<Node> headerProperty() {
        return header;
    }

    /**
     * Sets the header.
     *
     * @param header
     *            the header
     */
    public final void setHeader(Node header) {
        this.header.set(header);
    }

    private final ObjectProperty<Node> footer = new SimpleObjectProperty<>(this, "footer");

    /**
     * Returns the footer.
     *
     * @return the footer
     */
    public final Node getFooter() {
        return footer.get();
    }

    /**
     * A custom footer for this {@link NavigationDrawer}.
     *
     * @return footer property.
     */
    public final ObjectProperty<Node> footerProperty() {
        return footer;
    }

    /**
     * Sets the footer.
     *
     * @param footer
     *            the footer
     */
    public final void setFooter(Node footer) {
        this.footer.set(footer);
    }

    private final ObservableList<Node> items = FXCollections.observableArrayList();

    /**
     * Returns the items.
     *
     * @return the items
     */
    public final ObservableList<Node> getItems() {
        return items;
    }

    /**
     * Returns the selected item property.
     *
     * @return a ReadOnlyObjectProperty
     */
    public final ReadOnlyObjectProperty<Node> selectedItemProperty() {
        return selectedItem.getReadOnlyProperty();
    }

    /**
     * Keeps each Item's selected flag in step with this property. The previous selection is
     * cleared before the new one is set, and for a ViewItem that set is what triggers the view
     * switch. Nodes that are not Items are stored, but they carry no flag. The value is not
     * required to be in getItems. Setting the same value again fires no change, so a ViewItem is
     * not switched to twice. The sync runs one way only: calling Item.setSelected directly leaves
     * this property unchanged.
     */
    private ReadOnlyObjectWrapper<Node> selectedItem = new ReadOnlyObjectWrapper<Node>(this, "selectedItem") {
        {
            addListener((ObservableValue<? extends Node> observable, Node prevSelection, Node currentSelection) -> {
                if (prevSelection instanceof Item) {
                    ((Item) prevSelection).setSelected(false);
                }
                if (currentSelection instanceof Item) {
                    ((Item) currentSelection).setSelected(true);
                }
            });
        }
    };
    private static final String DEFAULT_STYLE_CLASS = "navigation-drawer";

    /**
     * Sets the selected item.
     * @param value a Node
     */
    public final void setSelectedItem(Node value) {
        selectedItem.set(value);
    }

    /**
     * Returns the item selected.
     *
     * @return the selected item
     */
    public final Node getSelectedItem() {
        return selectedItemProperty().get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Skin<?> createDefaultSkin() {
        return new NavigationDrawerSkin(this);
    }

    /**
     * The Header node for a {@link NavigationDrawer}
     */
    public static final class Header extends Control {

        /**
         * Create a Header
         * @param title the title
         */
        public Header(String title) {
            this(title, null);
        }

        /**
         * Create a Header
         * @param title the title
         * @param subtitle the subtitle
         */
        public Header(String title, String subtitle) {
            this(title, subtitle, null);
        }

        /**
         * Create a Header
         * @param title the title
         * @param subtitle the subtitle
         * @param graphic the graphic
         */
        public Header(String title, String subtitle, Node graphic) {
            // Header carries the drawer's navigation-drawer class as well as header.
            getStyleClass().addAll(DEFAULT_STYLE_CLASS, "header");
            setTitle(title);
            setSubtitle(subtitle);
            setGraphic(graphic);
        }

        private final StringProperty title = new SimpleStringProperty(this, "title");

        /**
         * Returns the title.
         *
         * @return the title
         */
        public final String getTitle() {
            return title.get();
        }

        /**
         * The title for this {@link Header}.
         *
         * @return title property.
         */
        public final StringProperty titleProperty() {
            return title;
        }

        /**
         * Sets the title.
         *
         * @param title
         *            the title
         */
        public final void setTitle(String title) {
            this.title.set(title);
        }

        private final StringProperty subtitle = new SimpleStringProperty(this, "subtitle");

        /**
         * Returns the subtitle.
         *
         * @return the subtitle
         */
        public final String getSubtitle() {
            return subtitle.get();
        }

        /**
         * The subtitle for this {@link Header}.
         *
         * @return subtitle property.
         */
        public final StringProperty subtitleProperty() {
            return subtitle;
        }

        /**
         * Sets the subtitle.
         *
         * @param subtitle
         *            the subtitle
         */
        public final void setSubtitle(String subtitle) {
            this.subtitle.set(subtitle);
        }

        private final ObjectProperty<Node> graphic = new SimpleObjectProperty<>(this, "graphic");

        /**
         * Returns the graphic.
         *
         * @return the graphic
         */
        public final Node getGraphic() {
            return graphic.get();
        }

        /**
         * A graphic node for this {@link Header}.
         *
         * @return graphic property.
         */
        public final ObjectProperty<Node> graphicProperty() {
            return graphic;
        }

        /**
         * Sets the graphic.
         *
         * @param graphic
         *            the graphic
         */
        public final void setGraphic(Node graphic) {
            this.graphic.set(graphic);
        }

        /**
         * The onAction callback for this {@link Header}.
         * @return onAction property.
         */
        public final ObjectProperty<EventHandler<ActionEvent>> onActionProperty() {
            return onAction;
        }

        /**
         * Sets a value to the onAction property.
         * @param value an EventHandler
         */
        public final void setOnAction(javafx.event.EventHandler<ActionEvent> value) {
            onActionProperty().set(value);
        }

        /**
         * Returns the onAction handler.
         * @return the onAction handler
         */
        public final javafx.event.EventHandler<ActionEvent> getOnAction() {
            return onActionProperty().get();
        }
        /**
         * Only stored here; nothing in this class invokes the handler.
         */
        private ObjectProperty<javafx.event.EventHandler<ActionEvent>> onAction
                = new SimpleObjectProperty<>(this, "onAction");

        /**
         * {@inheritDoc}
         */
        @Override
        protected Skin<?> createDefaultSkin() {
            return new HeaderSkin(this);
        }
    }

    /**
     * The Footer node for a {@link NavigationDrawer}
     *
     */
    public static final class Footer extends Control {

        /**
         * Creates a Footer with title
         * @param title a String for the footer.
         */
        public Footer(String title) {
            this(title, null);
        }

        /**
         * Creates a Footer with title and graphic
         * @param title a String for the footer.
         * @param graphic a Node to create a graphic for the footer.
         */
        public Footer(String title, Node graphic) {
            // Footer gets only the footer class, unlike Header, which also carries
            // navigation-drawer.
            getStyleClass().addAll("footer");
            setTitle(title);
            setGraphic(graphic);
        }

        private final StringProperty title = new SimpleStringProperty(this, "title");

        /**
         * Returns the title.
         *
         * @return the title
         */
        public final String getTitle() {
            return title.get();
        }

        /**
         * A title for this {@link Footer}.
         *
         * @return title property.
         */
        public final StringProperty titleProperty() {
            return title;
        }

        /**
         * Sets the title.
         *
         * @param title
         *            the title
         */
        public final void setTitle(String title) {
            this.title.set(title);
        }

        private final ObjectProperty<Node> graphic = new SimpleObjectProperty<>(this, "graphic");

        /**
         * Returns the graphic.
         *
         * @return the graphic
         */
        public final Node getGraphic() {
            return graphic.get();
        }

        /**
         * A graphic node for this {@link Footer}.
         *
         * @return graphic property.
         */
        public final ObjectProperty<Node> graphicProperty() {
            return graphic;
        }

        /**
         * Sets the graphic.
         *
         * @param graphic
         *            the graphic
         */
        public final void setGraphic(Node graphic) {
            this.graphic.set(graphic);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Skin<?> createDefaultSkin() {
            return new FooterSkin(this);
        }
    }

    /**
     * The Item in a {@link NavigationDrawer} control
     */
    public static class Item extends Control {

        /**
         * Creates an Item with a title
         * @param title the title. 
         */
        public Item(String title) {
            this(title, null);
        }

        /**
         * Creates an Item with a title and graphic.
         * @param title the title.
         * @param graphic the graphic.
         */
        public Item(String title, Node graphic) {
            // This resolves to Item's own DEFAULT_STYLE_CLASS, "item", which shadows the drawer's
            // "navigation-drawer".
            getStyleClass().addAll(DEFAULT_STYLE_CLASS);
            setTitle(title);
            setGraphic(graphic);
        }

        private final StringProperty title = new SimpleStringProperty(this, "title");

        /**
         * Returns the title.
         *
         * @return the title
         */
        public final String getTitle() {
            return title.get();
        }

        /**
         * A title for this {@link Item}.
         *
         * @return title property.
         */
        public final StringProperty titleProperty() {
            return title;
        }

        /**
         * Sets the title.
         *
         * @param title
         *            the title
         */
        public final void setTitle(String title) {
            this.title.set(title);
        }

        private final ObjectProperty<Node> graphic = new SimpleObjectProperty<>(this, "graphic");

        /**
         * Returns the graphic.
         *
         * @return the graphic
         */
        public final Node getGraphic() {
            return graphic.get();
        }

        /**
         * The graphic for this {@link Item}.
         *
         * @return graphic property.
         */
        public final ObjectProperty<Node> graphicProperty() {
            return graphic;
        }

        /**
         * Sets the graphic.
         *
         * @param graphic
         *            the graphic
         */
        public final void setGraphic(Node graphic) {
            this.graphic.set(graphic);
        }

        /**
         * invalidated runs on each change of value. It updates the :selected pseudo-class for CSS
         * and tells accessibility clients that SELECTED changed. Setting the current value again
         * does nothing.
         */
        private final BooleanProperty selected = new SimpleBooleanProperty(this, "selected") {
            @Override
            protected void invalidated() {
                pseudoClassStateChanged(PSEUDO_CLASS_SELECTED, get());
                notifyAccessibleAttributeChanged(AccessibleAttribute.SELECTED);
            }
        };
        private static final String DEFAULT_STYLE_CLASS = "item";

        /**
         * Sets a value to the selected property
         *
         * @param value to be set
         */
        public final void setSelected(boolean value) {
            selectedProperty().set(value);
        }

        /**
         * Returns the current value of the selected property
         *
         * @return the current value
         */
        public final boolean isSelected() {
            return selected.get();
        }

        /**
         * Returns the selected property
         *
         * @return the selected property
         */
        public final BooleanProperty selectedProperty() {
            return selected;
        }
        /**
         * Constant for selected pseudo class.
         */
        private static final PseudoClass PSEUDO_CLASS_SELECTED = PseudoClass.getPseudoClass("selected");

        /**
         * {@inheritDoc}
         */
        @Override
        protected Skin<?> createDefaultSkin() {
            return new ItemSkin(this);
        }
    }
    
    /**
     * A ViewItem is a NavigationDrawer Item that holds a string with the name of 
     * the view to switch to when it is selected.
     */
    public static class ViewItem extends Item {

        /**
         * Both fields are fixed at construction.
         */
        private final String viewName;
        private final ViewStackPolicy viewStackPolicy;

        /**
         * Creates a ViewItem with a title and a view name
         * @param title the title of the item
         * @param viewName the name of the view this item associates to
         */
        public ViewItem(String title, String viewName) {
            this(title, viewName, null);
        }

        /**
         * Creates a ViewItem with a title, a view name and a ViewStackPolicy
         * @param title the title text
         * @param viewName the name of the view
         * @param viewStackPolicy the {@link ViewStackPolicy} associated to this view
         */
        public ViewItem(String title, String viewName, ViewStackPolicy viewStackPolicy) {
            this(title, null, viewName, viewStackPolicy);
        }

        /**
         * Creates a ViewItem with a title, a graphic and a view name
         * @param title the title of the item
         * @param graphic the graphic
         * @param viewName the name of the view this item associates to
         */
        public ViewItem(String title, Node graphic, String viewName) {
            this(title, graphic, viewName, null);
        }

        /**
         * Creates a ViewItem with a title, a graphic, a view name and a ViewStackPolicy
         * @param title the title text
         * @param graphic the Node with the graphic
         * @param viewName the name of the view
         * @param viewStackPolicy the {@link ViewStackPolicy} associated to this view
         */
        public ViewItem(String title, Node graphic, String viewName, ViewStackPolicy viewStackPolicy) {
            super(title, graphic);
            // A missing view name fails here with a NullPointerException, rather than later when
            // the item is selected.
            this.viewName = Objects.requireNonNull(viewName, "view cannot be null");
            // A null policy falls back to ViewStackPolicy.USE, so getViewStackPolicy never returns
            // null.
            this.viewStackPolicy = viewStackPolicy == null ? ViewStackPolicy.USE : viewStackPolicy;
            // Registered after super() returns, so building the Item cannot trigger a switch. Only
            // a change to true switches the view. Deselecting does nothing, and selecting an
            // already selected item fires no change. MobileApplication.getInstance() is read at
            // selection time, not at construction.
            selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean selected) -> {
                if (selected) {
                    MobileApplication.getInstance().switchView(viewName, this.viewStackPolicy);
                }
            });
        }

        /**
         * 
         * @return the name of the view matching this item
         */
        public String getViewName() {
            return this.viewName;
        }
        
        /**
         * 
         * @return the view stack policy of the view matching this item
         */
        public ViewStackPolicy getViewStackPolicy() {
            return this.viewStackPolicy;
        }
    }
}
