/*
 * Describes one kind of map element read by TileMap.loadEntries. createActor returns a
 * sprite-backed Actor for type 0, a plain Actor for type 2 and null otherwise.
 */
package unnamed;

public final class MapEntry {
    public short typeId;
    public byte type;
    public int index;
    public AnimatedSprite2 sprite;

    public final Actor createActor() {
        switch(this.type) {
        case 0:
            Actor actor = new Actor();
            // The sprite may be shared through TileMap's resource cache, so setting its sequence
            // affects every holder of that sprite.
            this.sprite.setSequence(this.index);
            actor.sequence = this.index;
            actor.sprite = this.sprite;
            actor.kind = this.type;
            return actor;
        case 2:
            return new Actor();
        default:
            return null;
        }
    }
}
