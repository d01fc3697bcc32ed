/*
 * Resolves four weather-widget settings: default unit, auto update, boot update and the attention
 * dialog. Each uses the same rule. When the matching ExtendConfigHelper enable flag is set, that
 * class's static override value is returned. Otherwise the value is read from the app's resources.
 * Nothing is cached, so each call reflects the static fields at that moment.
 */
package com.talletia.appwidget.weather;

import android.content.Context;

public final class AlmostNexusSettingsHelper {

    public static int getDefaultUnit(Context ctx) {
        // The enable flag alone picks the source. An enabled override of 0 still wins over the
        // resource value.
        if (ExtendConfigHelper.ExCfgDefaultUnitEnable) {
            return ExtendConfigHelper.exCfgWeatherWidgetDefaultUnit;
        } else {
            return ctx.getResources().getInteger(R.integer.default_unit);
        }
    }

    public static boolean isWeatherWidgetAutoUpdate(Context ctx) {
        if (ExtendConfigHelper.ExCfgWeatherWidgetAutoUpdateEnable) {
            return ExtendConfigHelper.exCfgWeatherWidgetAutoUpdate;
        } else {
            return ctx.getResources().getBoolean(R.bool.config_autoUpdate);
        }
    }

    public static boolean isDefaultBootUpdate(Context ctx) {
        if (ExtendConfigHelper.ExCfgWeatherWidgetBootUpdateEnable) {
            return ExtendConfigHelper.exCfgWeatherWidgetBootUpdate;
        } else {
            return ctx.getResources().getBoolean(R.bool.config_bootUpdate);
        }
    }
    
    public static boolean needAttentionDialog(Context ctx) {
        if (ExtendConfigHelper.ExCfgNeedAttentionEnable) {
            return ExtendConfigHelper.exCfgNeedAttention;
        } else {
            return ctx.getResources().getBoolean(R.bool.config_needAttention);
        }
    }
    
}
