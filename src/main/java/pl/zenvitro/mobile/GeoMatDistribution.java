/*
 * Build switch: true selects Google Play behaviour, false the website channel.
 */
package pl.zenvitro.mobile;

final class GeoMatDistribution {

    static final boolean PLAY = false;
}
