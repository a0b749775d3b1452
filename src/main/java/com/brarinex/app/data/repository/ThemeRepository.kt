/*
 * Persists theme configs as JSON rows through ThemeDao and keeps the selected theme id in a
 * Preferences DataStore. It combines the two into flows of the active config and its resolved
 * asset URIs. Reads decode the stored JSON and pass it through withGlassDefaultPalette. Writes
 * encode the config, upsert it and make the saved id current. Assets are imported through
 * AssetStore and deduplicated by content hash and type, and a file is deleted once no asset row
 * points at it.
 */
package com.brarinex.app.data.repository

import android.content.Context
import android.net.Uri
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.brarinex.app.data.asset.AssetStore
import com.brarinex.app.data.db.AssetEntity
import com.brarinex.app.data.db.ThemeDao
import com.brarinex.app.data.db.ThemeEntity
import com.brarinex.app.model.AssetType
import com.brarinex.app.model.ThemeConfig
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Preference store that holds the selected theme id under currentThemeKey.
 */
internal val Context.themeDataStore: DataStore<Preferences> by preferencesDataStore(name = "theme_preferences")
const val DEFAULT_THEME_NAME = "Glass Minimal"
const val DEFAULT_PRIMARY_COLOR = 0xFF4E7D86L
const val DEFAULT_BACKGROUND_COLOR = 0xFFF2F7F7L
const val DEFAULT_SECONDARY_COLOR = 0xFF6F6478L
const val DEFAULT_PLAYER_GLOW_COLOR = 0xFFB179FFL
const val DEFAULT_SUBTITLE_TEXT_COLOR = 0xFF29151DL

/**
 * Colors of the old default palette; withGlassDefaultPalette rewrites a config only when it
 * matches all three and its surface and text colors are still 0.
 */
private const val LEGACY_PRIMARY_COLOR = 0xFFB9798FL
private const val LEGACY_BACKGROUND_COLOR = 0xFFFFF7FAL
private const val LEGACY_SECONDARY_COLOR = 0xFF7E4056L

// Replaces the old default palette with the glass default colors and name.
internal fun SerializableThemeConfig.withGlassDefaultPalette(): SerializableThemeConfig {
    // Only an untouched legacy default is migrated: all three colors must match exactly and
    // surface and text must still be 0, so a config with any of them changed keeps its palette.
    val isLegacyDefaultPalette =
        primaryColor == LEGACY_PRIMARY_COLOR &&
            backgroundColor == LEGACY_BACKGROUND_COLOR &&
            secondaryColor == LEGACY_SECONDARY_COLOR &&
            surfaceColor == 0L &&
            textColor == 0L

    if (!isLegacyDefaultPalette) return this

    return copy(
        name = when {
            // A blank name, or one containing the given marker text, becomes the default name; any
            // other name is kept.
            name.isBlank() || name.contains("奶油") -> DEFAULT_THEME_NAME
            else -> name
        },
        primaryColor = DEFAULT_PRIMARY_COLOR,
        backgroundColor = DEFAULT_BACKGROUND_COLOR,
        secondaryColor = DEFAULT_SECONDARY_COLOR
    )
}

/**
 * These helpers treat 0 as unset: navBarColor 0 with backgroundColor 0xFFF2F7F7 returns
 * 0xFFF2F7F7, while any nonzero navBarColor is returned as is.
 */
fun SerializableThemeConfig.navBarColorOr(): Long = if (navBarColor != 0L) navBarColor else backgroundColor
fun SerializableThemeConfig.navSelectedColorOr(): Long = if (navSelectedColor != 0L) navSelectedColor else primaryColor
fun SerializableThemeConfig.subtitleActiveColorOr(): Long = if (subtitleActiveColor != 0L) subtitleActiveColor else primaryColor
fun SerializableThemeConfig.sliderColorOr(): Long = if (sliderColor != 0L) sliderColor else primaryColor
fun SerializableThemeConfig.playerGlowColorOr(): Long = if (playerGlowColor != 0L) playerGlowColor else DEFAULT_PLAYER_GLOW_COLOR
/**
 * True when the subtitle text color is unset or still equals the default, so both cases count as
 * automatic.
 */
fun SerializableThemeConfig.subtitleTextAuto(): Boolean = subtitleTextColor == 0L || subtitleTextColor == DEFAULT_SUBTITLE_TEXT_COLOR
/**
 * Copies only the listed fields; every other SerializableThemeConfig field takes its constructor
 * default.
 */
fun ThemeConfig.toSerializable() = SerializableThemeConfig(
    id = this.id,
    name = this.name,
    homeLayoutMode = this.homeLayoutMode.name,
    playerLayoutMode = this.playerLayoutMode.name,
    subtitleDisplayMode = this.subtitleDisplayMode.name,
    backgroundOpacity = this.backgroundOpacity,
    navBarOpacity = this.navBarOpacity,
    subtitleBackgroundOpacity = this.subtitleBackgroundOpacity,
    playerPanelOpacity = this.playerPanelOpacity,
    primaryColor = this.primaryColor,
    backgroundColor = this.backgroundColor,
    fontAssetId = this.fontAssetId,
    backgroundAssetIds = this.backgroundAssetIds,
    iconAssetMap = this.iconAssetMap
)

class ThemeRepository(
    private val context: Context,
    private val dao: ThemeDao,
    private val assetStore: AssetStore
) {
    // Keys in stored JSON that SerializableThemeConfig lacks are skipped instead of failing the
    // decode.
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    private val currentThemeKey = longPreferencesKey("current_theme_id")

    fun observeThemes(): Flow<List<ThemeEntity>> = dao.observeThemes()

    fun observeAssets(): Flow<List<AssetEntity>> = dao.observeAssets()

    fun observeCurrentThemeId(): Flow<Long?> =
        context.themeDataStore.data.map { it[currentThemeKey] }

    // flatMapLatest drops the previous theme's DAO flow whenever the selected id changes. A
    // missing or nonpositive id, or a row that no longer exists, yields the default-named config,
    // and stored configs pass through the legacy palette migration.
    fun observeCurrentTheme(): Flow<SerializableThemeConfig> =
        observeCurrentThemeId().flatMapLatest { id ->
            if (id == null || id <= 0L) {
                flowOf(SerializableThemeConfig(name = DEFAULT_THEME_NAME))
            } else {
                dao.observeTheme(id).map { entity ->
                    entity?.configJson?.let { raw ->
                        json.decodeFromString(SerializableThemeConfig.serializer(), raw)
                    } ?: SerializableThemeConfig(name = DEFAULT_THEME_NAME)
                }.map { it.withGlassDefaultPalette() }
            }
        }

    // Emits again when either the config or the asset list changes, and ids with no matching asset
    // resolve to null. For the background, the first id in backgroundAssetIds whose asset exists
    // wins: ids [5, 3] with asset 5 deleted give asset 3's uri.
    fun observeAppliedTheme(): Flow<AppliedTheme> = combine(observeCurrentTheme(), observeAssets()) { config, assets ->
        val background = config.backgroundAssetIds
            .asSequence()
            .mapNotNull { id -> assets.firstOrNull { it.id == id }?.uri }
            .firstOrNull()
        val font = config.fontAssetId?.let { id -> assets.firstOrNull { it.id == id }?.uri }
        val lyricsBg = config.desktopLyricsBgImageAssetId?.let { id -> assets.firstOrNull { it.id == id }?.uri }
        val avatar = config.profileAvatarAssetId?.let { id -> assets.firstOrNull { it.id == id }?.uri }
        val frame = config.profileFrameAssetId?.let { id -> assets.firstOrNull { it.id == id }?.uri }
        AppliedTheme(config, background, font, lyricsBg, avatar, frame)
    }

    suspend fun setCurrentTheme(id: Long) {
        context.themeDataStore.edit { it[currentThemeKey] = id }
    }

    // Encodes and upserts the config, then makes the id returned by the DAO current.
    suspend fun saveTheme(config: SerializableThemeConfig): Long {
        val raw = json.encodeToString(SerializableThemeConfig.serializer(), config)
        val entity = ThemeEntity(
            id = config.id,
            name = config.name,
            configJson = raw,
            updatedAt = System.currentTimeMillis()
        )
        val savedId = dao.upsertTheme(entity)
        val resolved = config.copy(id = savedId)
        // When the DAO returns an id different from config.id, the row is written again so the id
        // embedded in its JSON matches the row id.
        if (config.id != savedId) {
            dao.upsertTheme(
                ThemeEntity(
                    id = savedId,
                    name = config.name,
                    configJson = json.encodeToString(SerializableThemeConfig.serializer(), resolved),
                    updatedAt = System.currentTimeMillis()
                )
            )
        }
        // Saving always selects the theme, so observeCurrentTheme switches to it.
        setCurrentTheme(savedId)
        return savedId
    }

    suspend fun deleteTheme(id: Long) {
        dao.deleteTheme(id)
        // Read after the delete. Only when the deleted theme was selected does the selection move,
        // to the first theme getThemes returns. When no themes remain it is cleared, and observers
        // fall back to the default config.
        val current = observeCurrentThemeId().first()
        if (current == id) {
            val fallback = dao.getThemes().firstOrNull()
            if (fallback != null) {
                setCurrentTheme(fallback.id)
            } else {
                context.themeDataStore.edit { prefs -> prefs.remove(currentThemeKey) }
            }
        }
    }

    suspend fun updateCurrentTheme(transform: (SerializableThemeConfig) -> SerializableThemeConfig): Long {
        // An unset selection becomes id 0, which the branch below maps to a fresh default config.
        val currentId = observeCurrentThemeId().first() ?: 0L
        val current = if (currentId <= 0L) {
            SerializableThemeConfig(name = DEFAULT_THEME_NAME)
        } else {
            dao.getTheme(currentId)
                ?.configJson
                ?.let { raw ->
                    runCatching {
                        json.decodeFromString(SerializableThemeConfig.serializer(), raw)
                    }.getOrNull()
                }
                ?.copy(id = currentId)
                ?.withGlassDefaultPalette()
                // Falls back to a default config when the stored JSON can't be decoded.
                ?: SerializableThemeConfig(id = currentId, name = DEFAULT_THEME_NAME)
        }
        // The id is reset to currentId after transform, so the result is saved under the theme
        // that was current when this call started.
        return saveTheme(transform(current).copy(id = currentId))
    }

    // The content is copied into AssetStore first, because its hash identifies duplicates. A row
    // with the same hash and type returns its existing id instead of adding a new row.
    suspend fun importAsset(type: AssetType, displayName: String, uri: Uri, mimeType: String? = null): Long {
        val stored = assetStore.importFromUri(uri, mimeType, displayName)
        val existing = dao.getAssetByHashAndType(stored.contentHash, type.name)
        if (existing != null) return existing.id
        return dao.upsertAsset(
            AssetEntity(
                type = type.name,
                name = displayName,
                uri = stored.path,
                mimeType = mimeType,
                contentHash = stored.contentHash
            )
        )
    }

    // Stores the uri string as given, without copying content or computing a hash.
    suspend fun saveAsset(type: AssetType, name: String, uri: String, mimeType: String? = null): Long {
        return dao.upsertAsset(
            AssetEntity(
                type = type.name,
                name = name,
                uri = uri,
                mimeType = mimeType
            )
        )
    }

    suspend fun saveAsset(asset: AssetEntity): Long = dao.upsertAsset(asset)

    /** Reads the asset's file (or content URI); null when it can't be read. */
    suspend fun getAssetBytes(asset: AssetEntity): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            // A plain file path is read directly; otherwise the string is parsed as a URI and
            // opened through the ContentResolver. Any exception becomes null.
            File(asset.uri).takeIf { it.isFile }?.readBytes()
                ?: context.contentResolver.openInputStream(Uri.parse(asset.uri))?.use { it.readBytes() }
        }.getOrNull()
    }

    suspend fun deleteAsset(id: Long) {
        // An unknown id does nothing.
        val asset = dao.getAsset(id) ?: return
        dao.deleteAsset(id)
        // Several asset rows can share a uri, so the file is deleted only once the last row
        // pointing at it is gone.
        val stillReferenced = dao.getAssets().any { it.uri == asset.uri }
        if (!stillReferenced) assetStore.deleteFile(asset.uri)
    }
}
