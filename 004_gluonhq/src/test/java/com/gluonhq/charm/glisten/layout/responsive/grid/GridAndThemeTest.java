/*
 * Checks the responsive grid's layout, the theme stylesheets and the style-class helpers. The two
 * grid tests build spans with fixed-height content, lay the grid out at a chosen width on the
 * toolkit thread, and compare each span's bounds in grid coordinates with worked column
 * arithmetic. The theme test starts an application, swaps the light theme for the dark one, and
 * checks both the scene's stylesheets and the app bar's resolved background.
 */
package com.gluonhq.charm.glisten.layout.responsive.grid;

import com.gluonhq.charm.glisten.TestApp;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.GlistenStyleClasses;
import com.gluonhq.charm.glisten.visual.Theme;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.scene.control.Button;
import javafx.scene.layout.Background;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.gluonhq.charm.glisten.TestApp.fx;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The responsive grid, the themes and the style-class helpers.
 */
class GridAndThemeTest {

    /**
     * Runs once for the class, before any test creates nodes or calls fx.
     */
    @BeforeAll
    static void toolkit() {
        TestApp.startToolkit();
    }

    /**
     * Every span's content has a preferred height of 30, so each stacked line is 30 tall, and the
     * y values in the assertions are multiples of 30.
     */
    private static GridSpan span(Span span, Offset offset) {
        Region content = new Region();
        content.setPrefHeight(30);
        return new GridSpan(span, offset, content);
    }

    /** Lays the grid out at the width and returns each span's bounds in the grid. */
    private static List<Bounds> layout(GridLayout grid, List<GridSpan> spans, double width) {
        // The grid gets its preferred height for the width so every wrapped line fits, and
        // layout() forces the pass before reading bounds. Each span's bounds are mapped through
        // scene coordinates, so positions are relative to the grid and not to the row holding the
        // span.
        return fx(() -> {
            grid.resize(width, grid.prefHeight(width));
            grid.layout();
            return spans.stream().map(s -> grid.sceneToLocal(s.localToScene(s.getLayoutBounds()))).toList();
        });
    }

    /**
     * A tolerance of 0.01 allows fractional widths such as 767 / 3.0.
     */
    private static void assertBox(Bounds b, double x, double y, double w) {
        assertEquals(x, b.getMinX(), 0.01, "x");
        assertEquals(y, b.getMinY(), 0.01, "y");
        assertEquals(w, b.getWidth(), 0.01, "width");
    }

    @Test
    void twelveColumnsWrapAndStackWhenNarrow() {
        List<GridSpan> spans = List.of(span(Span.SPAN_4, null), span(Span.SPAN_8, null),
                span(Span.SPAN_8, null), span(Span.SPAN_8, null), span(Span.SPAN_8, Offset.OFFSET_4),
                span(Span.SPAN_4, Offset.OFFSET_2), span(Span.SPAN_6, null));
        GridLayout grid = new GridLayout(new GridRow(spans.get(0), spans.get(1)),
                new GridRow(spans.get(2), spans.get(3), spans.get(4)),
                new GridRow(spans.get(5), spans.get(6)));

        // At 1200 each of 12 columns is 100 wide: row one is 4 + 8 = 12 columns on one line. In
        // row two, 8 + 8 overflows, so each span sits on its own line at y 30, 60 and 90, and the
        // third is expected at x 0 despite its OFFSET_4.
        List<Bounds> wide = layout(grid, spans, 1200);
        assertBox(wide.get(0), 0, 0, 400);
        assertBox(wide.get(1), 400, 0, 800);
        // overflowing spans wrap to a line of their own
        assertBox(wide.get(2), 0, 30, 800);
        assertBox(wide.get(3), 0, 60, 800);
        assertBox(wide.get(4), 0, 90, 800);
        // offsets move a span right
        assertBox(wide.get(5), 200, 120, 400);
        assertBox(wide.get(6), 600, 120, 600);

        // At 766 every span stacks at full width, one line of 30 each. At 767 columns apply again:
        // SPAN_8 starts after four columns (767 / 3) and is eight columns wide (767 * 2 / 3).
        List<Bounds> narrow = layout(grid, spans, 766);
        for (int i = 0; i < spans.size(); i++) {
            assertBox(narrow.get(i), 0, 30 * i, 766);
        }
        assertBox(layout(grid, spans, 767).get(1), 767 / 3.0, 0, 767 * 2 / 3.0);
    }

    @Test
    void aWrappingTallSpanSetsTheLineHeight() {
        Region tallContent = new Region();
        tallContent.setPrefHeight(50);
        List<GridSpan> spans = List.of(span(Span.SPAN_8, null), new GridSpan(Span.SPAN_8, null, tallContent));
        GridLayout grid = new GridLayout(new GridRow(spans.get(0), spans.get(1)));
        // The second span is expected at y 50, and the preferred height is 100, so both wrapped
        // lines take the 50 of the tallest span in the row, not the 30 of the first.
        assertBox(layout(grid, spans, 1200).get(1), 0, 50, 800);
        assertEquals(100, fx(() -> grid.prefHeight(1200)), 0.01);
    }

    @Test
    void themesAndStyleClasses() {
        TestApp app = TestApp.start(a -> a.addViewFactory("home", () -> new View("home")));
        // The finally block closes the application even when an assertion fails, so the stage is
        // not left open for later tests.
        try {
            List<String> sheets = app.stage.getScene().getStylesheets();
            assertTrue(sheets.stream().anyMatch(s -> s.endsWith("/glisten.css")));
            assertTrue(sheets.stream().anyMatch(s -> s.endsWith("/theme_light.css")));
            assertEquals(Color.web("#2196f3"), fill(app.getAppBar().getBackground()));

            // The theme is assigned on the toolkit thread, and the pulse lets CSS apply again
            // before the app bar's background is read.
            fx(() -> Theme.DARK.assignTo(app.stage.getScene()));
            app.pulse();
            assertTrue(sheets.stream().noneMatch(s -> s.contains("theme_light")));
            // The dark sheet is counted, not just looked for, so assigning a theme must not add it
            // twice.
            assertEquals(1, sheets.stream().filter(s -> s.endsWith("/theme_dark.css")).count());
            assertEquals(Color.web("#3f51b5"), fill(app.getAppBar().getBackground()));
        } finally {
            app.close();
        }

        Button button = new Button();
        // FLAT is passed twice in one call and again in a second call, yet the class list keeps
        // each class once, after the button's own class, in the order they were first added.
        GlistenStyleClasses.applyStyleClass(button, GlistenStyleClasses.BUTTON_FLAT, GlistenStyleClasses.BUTTON_ROUND,
                GlistenStyleClasses.BUTTON_FLAT);
        GlistenStyleClasses.applyStyleClass(button, GlistenStyleClasses.BUTTON_FLAT);
        assertEquals(List.of("button", "flat", "round"), button.getStyleClass());
        assertTrue(GlistenStyleClasses.impl_loadResource("glisten.css").endsWith("glisten.css"));
    }

    /**
     * Reads the first background fill; the cast fails if that fill is not a plain colour.
     */
    private static Color fill(Background background) {
        return (Color) background.getFills().get(0).getFill();
    }
}
