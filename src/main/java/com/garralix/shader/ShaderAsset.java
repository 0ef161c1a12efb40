/*
 * Keeps a process-wide registry of shader assets keyed by id, where each asset holds an id, a type
 * and a URL, and writes each asset as a JSON object. The constants below are created through
 * register as the class initializes, so any use of ShaderAsset fills ASSETS_BY_ID.
 * FragmentShader.addAssets later resolves a TextureSlot's asset id through this map, and
 * TextureSlot.toJson writes only that id. The id is therefore the only link between a slot and its
 * full record.
 */
package com.garralix.shader;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShaderAsset {
    /**
     * This must stay declared above the constants. Static initializers run in source order, and
     * register would hit a null map if the constants came first. LinkedHashMap keeps registration
     * order, so iterating it lists assets in the order below. As a static map it is shared by
     * every caller and grows whenever register is called.
     */
    public static final LinkedHashMap<String, ShaderAsset> ASSETS_BY_ID = new LinkedHashMap<>();

    /**
     * Creates the asset and stores it under its id, then returns the same instance the map holds,
     * so a constant and its map entry are one object. The arguments are not checked, and
     * LinkedHashMap also accepts a null id.
     */
    public static ShaderAsset register(String assetId, String assetType, String assetUrl) {
        ShaderAsset asset = new ShaderAsset(assetId, assetType, assetUrl);
        // Registering an id a second time replaces the earlier asset but keeps the entry's
        // original place in iteration order, because re-inserting a key does not move it in a
        // LinkedHashMap. Lookups by that id then return the newer object, while any constant still
        // holding the older one no longer matches the map.
        ASSETS_BY_ID.put(asset.assetId, asset);
        return asset;
    }

    //region Assets

    public static final ShaderAsset VIGNETTE_MAP = register("vingetteMap", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/vignetteMap.png");
    /**
     * Every constant in this region uses type "bitmap" and all 33 ids differ. After initialization
     * the map therefore holds 33 entries in declaration order, until register is called from
     * elsewhere.
     */
    public static final ShaderAsset BLOWOUT_1977 = register("1977Blowout", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/1977blowout.png");
    public static final ShaderAsset EDGE_BURN = register("edgeBurn", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/edgeBurn.png");
    public static final ShaderAsset SOFT_LIGHT = register("softLight", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/softLight.png");
    public static final ShaderAsset VIGNETTE_ALT_MAP = register("vingetteRroeMap", "bitmap", "https://raw.githubusercontent.com/rroe/Instagram_Filter/master/res/drawable-hdpi/filter2.png");
    public static final ShaderAsset HUDSON_BITMAP = register("hudsonBitmap", "bitmap", "https://raw.githubusercontent.com/rroe/Instagram_Filter/master/res/drawable-hdpi/hudson.png");
    public static final ShaderAsset TOASTER_BITMAP = register("toasterBitmap", "bitmap", "https://raw.githubusercontent.com/rroe/Instagram_Filter/master/res/drawable-hdpi/toaster.png");
    public static final ShaderAsset HEFE_BITMAP = register("hefeBitmap", "bitmap", "https://raw.githubusercontent.com/rroe/Instagram_Filter/master/res/drawable-hdpi/hefe.png");
    public static final ShaderAsset EARLYBIRD_CURVES_BITMAP = register("earlybirdCurvesBitmap", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/earlyBirdCurves.png");
    public static final ShaderAsset EARLYBIRD_OVERLAY_BITMAP = register("earlybirdOverlayBitmap", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/earlybirdOverlayMap.png");
    public static final ShaderAsset EARLYBIRD_BLWOUT = register("earlybirdBlowout", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/earlybirdBlowout.png");
    public static final ShaderAsset EARLYBIRD_MAP_BITMAP = register("earlybirdMapBitmap", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/earlybirdMap.png");

    public static final ShaderAsset HEFE_MAP = register("hefeMap", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/hefeMap.png");
    public static final ShaderAsset HEFE_GRADIENT_MAP = register("hefeGradientMap", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/hefeGradientMap.png");
    public static final ShaderAsset HEFE_SOFT_LIGHT = register("hefeSoftLight", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/hefeSoftLight.png");
    public static final ShaderAsset HEFE_METAL = register("hefeMetal", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/hefeMetal.png");

    public static final ShaderAsset BRANNAN_PROCESS_BITMAP = register("brannanProcessBitmap", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/brannanProcess.png");
    public static final ShaderAsset BRANNAN_BLOWOUT = register("brannanBlowout", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/brannanBlowout.png");
    public static final ShaderAsset BRANNAN_CONTRAST_BITMAP = register("brannanContrastBitmap", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/brannanContrast.png");
    public static final ShaderAsset BRANNAN_LUMA_BITMAP = register("brannanLumaBitmap", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/brannanLuma.png");
    public static final ShaderAsset BRANNAN_SCREEN_BITMAP = register("brannanScreenBitmap", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/brannanScreen.png");

    public static final ShaderAsset TOASTER_METAL_BITMAP = register("toasterMetalBitmap", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/toasterMetal.png");
    public static final ShaderAsset TOASTER_SOFT_LIGHT = register("toasterSoftLight", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/toasterSoftLight.png");
    public static final ShaderAsset TOASTER_CURVES = register("toasterCurves", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/toasterCurves.png");
    public static final ShaderAsset TOASTER_OVERLAY_MAP_WARM = register("toasterOverlayMapWarm", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/toasterOverlayMapWarm.png");
    public static final ShaderAsset TOASTER_COLOR_SHIFT = register("toasterColorShift", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/toasterColorShift.png");

    public static final ShaderAsset SIERRA_MAP = register("sierraMap", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/sierraMap.png");
    public static final ShaderAsset SIERRA_VIGNETTE = register("sierraVignette", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/sierraVignette.png");

    public static final ShaderAsset SUTRO_METAL = register("sutroMetal", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/sutroMetal.png");
    public static final ShaderAsset SUTRO_EDGE_BURN = register("sutroEdgeburn", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/sutroEdgeBurn.png");
    public static final ShaderAsset SUTRO_CURVES = register("sutroCurves", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/sutroCurves.png");

    public static final ShaderAsset VALENCIA_MAP = register("valenciaMap", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/valenciaMap.png");
    public static final ShaderAsset VALENCIA_GRADIENT_MAP = register("valenciaGradientMap", "bitmap", "https://raw.githubusercontent.com/jdoe/Instagram-Filters/master/InstaFilters/Resources_for_IF_Filters/valenciaGradientMap.png");

    //endregion

    String assetId, assetType, assetUrl;

    /**
     * This public constructor does not register. An asset built this way is absent from
     * ASSETS_BY_ID unless its id was registered separately, so FragmentShader.addAssets returns
     * the registered asset or null in its place.
     */
    public ShaderAsset(String assetId, String assetType, String assetUrl) {
        this.assetId = assetId;
        this.assetType = assetType;
        this.assetUrl = assetUrl;
    }

    /**
     * Writes the three fields under "id", "type" and "url". The class does not override equals or
     * hashCode, so a LinkedHashSet of assets removes duplicates by identity. That works because
     * the registry hands out one instance per id.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject obj  = new JSONObject();
        obj.put("id", assetId);
        obj.put("type", assetType);
        obj.put("url", assetUrl);
        return obj;
    }

}
