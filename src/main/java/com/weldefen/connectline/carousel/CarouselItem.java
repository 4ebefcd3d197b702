/*
 * Holds one carousel entry: an image resource id kept as numeric text, a source id and a
 * description.
 */
package com.weldefen.connectline.carousel;

public final class CarouselItem {

    String imageResId;
    Integer sourceId;
    String description;

    public CarouselItem(String imageResId, Integer sourceId, String description) {

        this.imageResId = imageResId;
        this.sourceId = sourceId;
        this.description = description;
    }
}
