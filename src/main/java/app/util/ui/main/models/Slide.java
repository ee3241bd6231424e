package app.util.ui.main.models;

/** A home-screen slide: the link it opens, its background colour and its background image URL. */
public class Slide {
    public String link;
    public int bgColor;
    public String background;
}
