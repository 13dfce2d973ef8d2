/*
 * Stand-in for AndEngine (not served by any registry): makes an entity at a position (used by
 * particle systems for their particles).
 */
package org.andengine.entity;

public interface IEntityFactory<T extends IEntity> {

	T create(float pX, float pY);
}
