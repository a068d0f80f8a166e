/*
 * Holds one row of a battle effect table read from /res/fight/speci.txt and builds Actor2 effects
 * from it. loadAll parses every row. createActor makes an actor whose sprite faces according to
 * side, and placeActor positions it on a fighter by anchor. addScriptCommands gives the actor the
 * steps and commands for its kind.
 */
package unnamed;

public final class SpecialData {
   public int id;
   public byte type;
   public String imageName;
   public String path;
   public byte anchor;
   public int param;
   public int animMode;

   public static final void addScriptCommands(Actor2 actor, int kind, Fighter fighter) {
      switch(kind) {
      // Kind -1 only waits on f==fLast, and kinds 0 and 2 add act before that wait. Kind 1 uses
      // two steps, with the move in step 0 and act plus the wait in step 1. Other kinds add
      // nothing.
      case -1:
         actor.addStep(0, 1, 0);
         actor.addCommand("f==fLast", 0, 1);
         break;
      case 0:
      case 2:
         actor.addStep(0, 1, 0);
         actor.addCommand("act", 0, 9);
         actor.addCommand("f==fLast", 0, 1);
         break;
      case 1:
         actor.addStep(0, -1, 0);
         actor.addStep(1, 1, 0);
         // The target coordinates are read now, so later fighter movement does not change them.
         actor.addCommand("mto " + fighter.getX() + "," + fighter.getBoundsCenterY(), 0, 2);
         actor.addCommand("act", 1, 9);
         actor.addCommand("f==fLast", 1, 1);
      }

   }

   public final Actor2 createActor(int side) {
      AnimatedSprite2 sprite;
      if((sprite = BattleNavigator.loadSkill(this.imageName, this.path)) == null) {
         // A failed load is only logged.
         System.out.println("speci load error img;" + this.imageName + "file:" + this.path);
      }

      // animMode 1 sets orientation 2 for side 2, and mode 2 does the same for side 1; other modes
      // keep the sprite as loaded.
      switch(this.animMode) {
      case 1:
         if(side == 2) {
            sprite.setOrientationAll(2);
         }
         break;
      case 2:
         if(side == 1) {
            sprite.setOrientationAll(2);
         }
      }

      return new Actor2(sprite);
   }

   public final void placeActor(Actor2 actor, Fighter fighter) {
      // Anchor 4 takes its height from Battle.positions[1]. Anchor 5 shifts by one frame width,
      // rightward when heroType is 1 and leftward otherwise. Unknown anchors leave the actor where
      // it was.
      switch(this.anchor) {
      case 0:
         actor.setPosition(fighter.getBoundsCenterX(), fighter.getY());
         break;
      case 1:
         actor.setPosition(fighter.getBoundsCenterX(), fighter.getBoundsCenterY());
         break;
      case 2:
         actor.setPosition(fighter.getX(), fighter.getBoundsCenterY());
         break;
      case 3:
         actor.setPosition(fighter.getBoundsCenterX(), fighter.getTop());
         break;
      case 4:
         actor.setPosition(fighter.getBoundsCenterX(), Battle.positions[1]);
         break;
      case 5:
         if(fighter.heroType == 1) {
            actor.setPosition(fighter.getX() + actor.getFrameWidth(), fighter.getBoundsCenterY());
         } else {
            actor.setPosition(fighter.getX() - actor.getFrameWidth(), fighter.getBoundsCenterY());
         }
      }

   }

   public static final SpecialData[] loadAll() {
      ConfigReader file = ConfigReader.open("/res/fight/speci.txt");
      int count = file.getInt("count");
      SpecialData[] list = new SpecialData[count];

      for(int i = 0; i < count; ++i) {
         // Rows are keyed by their index as a string, and column 1 is not read.
         String[] values = file.getRow(Integer.toString(i));
         SpecialData data;
         (data = new SpecialData()).id = Integer.parseInt(values[0]);
         data.type = Byte.parseByte(values[2]);
         data.imageName = values[3];
         data.path = values[4];
         // The sprite is loaded once per row while parsing, and the result is discarded.
         BattleNavigator.loadSkill(data.imageName, data.path);
         data.animMode = Integer.parseInt(values[5]);
         data.anchor = Byte.parseByte(values[6]);
         // The eighth column is optional; param stays 0 when it is absent.
         if(values.length > 7) {
            data.param = Integer.parseInt(values[7]);
         }

         list[i] = data;
      }

      // The file is closed before garbage collection is requested.
      file.close();
      Runtime.getRuntime().gc();
      return list;
   }
}
