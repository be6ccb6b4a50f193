package lordetro.rpbluetoothcontrol;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Aplikacní modul pro zpracování zdrojů pomocí knihovny glide.
 */

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {}
