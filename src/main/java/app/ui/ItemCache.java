/*
 * Lazily created singleton whose constructor allocates the shared 50-entry slots array, which
 * stays null until getInstance is first called.
 */
package app.ui;

import app.sprite.Sprite;

/**
 * 图像缓存，共50个槽位。
 */
public final class ItemCache {

	private static ItemCache instance = null;

	public static Sprite[] slots;

	// 私有构造方法。
	private ItemCache() {
		slots = new Sprite[50];
	}

	public static ItemCache getInstance() {
		if (instance == null) {
			instance = new ItemCache();
		}
		return instance;
	}
}
