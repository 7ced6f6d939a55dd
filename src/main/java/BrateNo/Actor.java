/*
 * Defines the game's actors. Each instance is one slot in GameWorld.sprites, and its behaviour
 * comes from a shared table of short values that loadScript reads. initFromScript looks up a
 * record by id, reads the type and that type's header fields, and points m_scriptPos at the
 * animation frames that follow. update then runs the type's state machine once per tick: it moves
 * the actor, steps its animation and returns -1 when the actor is finished. paint draws the actor
 * relative to a camera offset, and several types read or change other slots, mostly slot 0,
 * through checkCollision, pushApart, requestAction and reactTo.
 */
package BrateNo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds every field that any actor type needs. Each type reuses the generic fields (m_timer,
 * m_genericVar1, m_genericVarQ0, m_lane, m_velX and m_frame among them) for its own purpose, so
 * read a field's meaning from that type's branch in initFromScript and update.
 */
public final class Actor
{
    /**
     * Position of this actor in GameWorld.sprites. findCollider skips this index so an actor never
     * finds itself, and type 7 passes it to slot 0's pushApart. copyFrom leaves it unchanged, so a
     * copied actor keeps its own slot number.
     */
    public int m_index;
    public int m_type;
    public int m_state;
    /**
     * Bit 0 makes the actor visible to paint and is toggled while m_blink runs. Bit 1, merged in
     * from the script for types 1 and 6, lets them act on key 8.
     */
    public int m_flags;
    /**
     * The script id given to initFromScript. readScript(m_verb) turns it back into the base offset
     * of the record, and header entries and animation frames are read relative to that base.
     */
    public int m_verb;
    public int m_sprite;
    /**
     * X position of the first animation frame in the image strip; paint adds m_frame * m_width to
     * it for the current frame.
     */
    public int m_sequence;
    public int m_posX;
    public int m_posY;
    public int m_velX;
    public int m_velY;
    /**
     * Type 6 counts down here the steps left to cross one tile. Types 0 and 18 store the lane (0,
     * 1 or 2) of the note the player is entering.
     */
    public int m_lane;
    /**
     * Horizontal speed, taken from the low byte of the packed speed entry for most types. Type 6
     * uses the whole entry, and type 16 uses it as its fill rate.
     */
    public int m_vspeed;
    /**
     * Speed used when stepping one row up or down, taken from the high byte of the packed speed
     * entry.
     */
    public int m_altSpeed;
    public int m_width;
    public int m_height;
    /**
     * Set by initFromScript to three quarters of the width. checkCollision compares horizontal
     * distance against half the sum of both actors' radii.
     */
    public int m_radius;
    public int m_frame;
    public int m_frameTimer;
    public int m_frameDelay;
    /**
     * Offset within the actor's script record of the next animation entry that advanceFrame reads.
     * Several update branches also peek at this entry to detect the 127 end marker.
     */
    public int m_scriptPos;
    public int m_direction;
    /**
     * General counter whose role depends on the type: a countdown, a score value for type 3, a row
     * or column target while moving, a packed colour for types 5 and 13, and the blink length that
     * takeDamage copies into m_blink.
     */
    public int m_timer;
    public int m_genericVar1;
    /**
     * Type-specific value. It is the pause length after a hit for types 1 and 4, the note count
     * for types 0 and 18, a map layer index for type 10, the screen side for type 16, and a tick
     * counter for types 5, 11 and 12.
     */
    public int m_genericVarQ0;
    /**
     * Current height of the type 16 gauge bar. update grows it, and it is clamped only when drawn.
     */
    public int m_gaugeFill;
    /**
     * Remaining blink ticks. While this is positive, the end of update toggles visibility, and
     * several types wait for it to reach 0 before scoring or ignore hits until then.
     */
    public int m_blink;
    /**
     * Amount passed to requestAction. Type 1 hands it to GameWorld.loseLives when it enters its
     * hit state, then clears it.
     */
    public int m_genericVarQ2;
    /**
     * Beyond its default of 1, takeDamage treats this as remaining hit points: each hit subtracts
     * from it, and reaching 0 defeats the actor.
     */
    public int m_anim;
    /**
     * Vertical reach added below m_posY in checkCollision. With 0, the actor only overlaps others
     * whose span includes its exact y.
     */
    public int m_laneSpan;
    /**
     * Shared by all actors. It holds an index section of script_length entries, each the start
     * offset of a record, followed by the records themselves.
     */
    public static short[] script;
    /**
     * Number of index entries; readScript returns -1 for any offset at or above it.
     */
    public static short script_length;
    /**
     * Slots that type 15's paint fills from GameWorld.iconCache; they are set to null when a popup
     * leaves the screen, and nextSlot chooses the slot.
     */
    public static Image[] popupImages;
    /**
     * Next popup slot handed to a type 15 actor. It cycles through 0, 1, 2 and 3.
     */
    public static int nextSlot = 0;
    /**
     * Value of the last note a type 11 actor caught. It carries a hazard amount from state 0 into
     * state 5, where its negation is charged through loseLives.
     */
    public static int pickupValue = 0;
    /**
     * Set to 0, together with popupIndex and popupImageSlot, when a type 15 popup first comes into
     * view.
     */
    public static int popupState = -1;
    public static int popupIndex;
    public static int popupImageSlot;
    public static Image spareImage;
    // x/y offset pairs of the overlay sprite, indexed by animation frame
    static int[] overlayOffsets = { -1000, -1000, -1000, -1000, -1000, -1000, -12, -20, -4, -30, -2, -34, -1000, -1000, -1000, -1000, -12, -20, -20, -30, -22, -34 };


    /**
     * New actors start with all flags clear, so paint skips them until initFromScript sets bit 0.
     */
    public Actor()
    {
        this.m_flags = 0;
    }


    /**
     * Copies every per-actor field except m_index. The target keeps its own slot number while
     * taking over the other actor's type, state, position and animation.
     */
    public void copyFrom(Actor other)
    {
        this.m_type = other.m_type;
        this.m_state = other.m_state;
        this.m_flags = other.m_flags;
        this.m_verb = other.m_verb;
        this.m_sprite = other.m_sprite;
        this.m_sequence = other.m_sequence;
        this.m_posX = other.m_posX;
        this.m_posY = other.m_posY;
        this.m_velX = other.m_velX;
        this.m_velY = other.m_velY;
        this.m_lane = other.m_lane;
        this.m_vspeed = other.m_vspeed;
        this.m_altSpeed = other.m_altSpeed;
        this.m_width = other.m_width;
        this.m_height = other.m_height;
        this.m_radius = other.m_radius;
        this.m_frame = other.m_frame;
        this.m_frameTimer = other.m_frameTimer;
        this.m_frameDelay = other.m_frameDelay;
        this.m_scriptPos = other.m_scriptPos;
        this.m_direction = other.m_direction;
        this.m_timer = other.m_timer;
        this.m_genericVar1 = other.m_genericVar1;
        this.m_genericVarQ0 = other.m_genericVarQ0;
        this.m_gaugeFill = other.m_gaugeFill;
        this.m_blink = other.m_blink;
        this.m_genericVarQ2 = other.m_genericVarQ2;
        this.m_anim = other.m_anim;
        this.m_laneSpan = other.m_laneSpan;
    }


    /**
     * Reads an entry of the index section. For an id in range it returns the record's base offset;
     * for an id at or past script_length, or while no script is loaded, it returns -1.
     */
    public int readScript(int offset)
    {
        if ((null != script) && (offset < script_length))
        {
            return script[offset];
        }
        else
        {
            return -1;
        }
    }


    /**
     * Steps the animation once every m_frameDelay + 1 calls. The timer is tested before it is
     * decremented, so with a delay of 2 a new frame is read on every third call.
     */
    public void advanceFrame()
    {
        if (0 >= this.m_frameTimer--)
        {
            // Base offset of this actor's record; frames are read from base + m_scriptPos.
            int base = readScript(this.m_verb);
            // negative entries are relative jumps inside the animation script
            while (0 > (this.m_frame = script[base + this.m_scriptPos++]))
            {
                // m_scriptPos has already moved past the jump entry, so the jump is relative to
                // the following position: a -3 read at offset 10 sends the next read to offset 8.
                // A jump that lands on another negative entry is followed in the same loop.
                this.m_scriptPos += this.m_frame;
            }

            // The delay restarts only when a frame was read; with a delay of 0, every call reads a
            // new frame.
            this.m_frameTimer = this.m_frameDelay;
        }
    }


    /**
     * Jumps the animation to a new offset. Zeroing the frame timer makes the next advanceFrame
     * read the frame at that offset at once, instead of waiting out the current delay.
     */
    public void setScriptPos(int pos)
    {
        this.m_frameTimer = 0;
        this.m_scriptPos = pos;
    }


    /**
     * Resets this actor from the record with the given id. The first record entry is the type, and
     * the entries after it are read in a type-specific order. The x, y, direction and state
     * arguments are kept unless the type's branch overrides them. An id at or past script_length
     * leaves the actor unchanged.
     */
    public void initFromScript(int id, int x, int y, int direction, int state)
    {
        int pos = readScript(id);
        if (0 <= pos)
        {
            this.m_type = script[pos++];
            this.m_verb = id;
            this.m_posX = x;
            this.m_posY = y;
            this.m_direction = direction;
            this.m_state = state;
            this.m_frameTimer = 0;
            this.m_scriptPos = 0;
            this.m_altSpeed = 0;
            this.m_vspeed = 0;
            this.m_velY = 0;
            this.m_velX = 0;
            this.m_frame = 0;
            // Bit 0 makes the actor visible. Types 1 and 6 OR extra bits from their record into
            // this below.
            this.m_flags = 1;
            this.m_blink = 0;
            // Starts with one hit point for takeDamage; types 2, 8 and 14 overwrite it from the
            // record.
            this.m_anim = 1;
            this.m_laneSpan = 0;
            switch (this.m_type)
            {
                case 0:
                case 18:
                {
                    this.m_sprite = script[pos++];
                    this.m_sequence = script[pos++];
                    short size = script[pos++];
                    // Sizes are packed with the width in the low byte and the height in the high
                    // byte, so 0x1820 gives width 32 and height 24.
                    this.m_width = size & 255;
                    this.m_height = size >> 8;
                    this.m_timer = script[pos++];
                    short length = script[pos++];
                    this.m_frameDelay = script[pos++];
                    // Seven header entries, from the type through the frame delay, come before the
                    // animation frames, so animation starts at offset 7.
                    this.m_scriptPos = 7;
                    break;
                }

                case 1:
                {
                    this.m_sprite = script[pos++];
                    this.m_sequence = script[pos++];
                    short size = script[pos++];
                    this.m_width = size & 255;
                    this.m_height = size >> 8;
                    // Three quarters of the width: width 32 gives 32 - 8 = 24.
                    this.m_radius = this.m_width - (this.m_width >> 2);
                    short speed = script[pos++];
                    // Speeds are packed like sizes. The low byte is the horizontal speed and the
                    // high byte the speed for row changes.
                    this.m_vspeed = speed & 255;
                    this.m_altSpeed = speed >> 8;
                    // Adds the record's flag bits to the visible bit; bit 1 lets this type fire on
                    // key 8 in update.
                    this.m_flags |= script[pos++];
                    this.m_genericVarQ0 = script[pos++];
                    // This skipped entry is read later in update as script[base + 7], the blink
                    // length given when a hit pause ends.
                    pos++;
                    short reserved = script[pos++];
                    this.m_frameDelay = script[pos++];
                    // Ten header entries come before the frames.
                    this.m_scriptPos = 10;

                    // Type 1 moves right at its horizontal speed from the start. m_genericVar1
                    // starts at 4 and counts up on every update as the fire counter.
                    this.m_velX = this.m_vspeed;
                    this.m_genericVar1 = 4;
                    break;
                }

                case 2:
                {
                    this.m_sprite = script[pos++];
                    this.m_sequence = script[pos++];
                    short size = script[pos++];
                    this.m_width = size & 255;
                    this.m_height = size >> 8;
                    this.m_radius = this.m_width - (this.m_width >> 2);
                    short speed = script[pos++];
                    this.m_vspeed = speed & 255;
                    this.m_altSpeed = speed >> 8;
                    // Direction 0 moves right; any other direction moves left.
                    this.m_velX = (0 == direction) ? this.m_vspeed : -this.m_vspeed;

                    // Blink length that takeDamage copies into m_blink.
                    this.m_timer = script[pos++];
                    // Hit points for takeDamage.
                    this.m_anim = script[pos++];
                    // This skipped entry is read in update as script[base + 7], the amount offered
                    // to slot 0's requestAction on contact.
                    pos++;
                    // Converts a row count into pixels, so the actor collides with anything whose
                    // y lies within that many rows below it.
                    this.m_laneSpan = script[pos++] * GameWorld.rowHeight;
                    // This skipped entry is read in update as script[base + 9], the score paid
                    // once the actor is defeated.
                    pos++;
                    short reserved = script[pos++];
                    this.m_frameDelay = script[pos++];
                    this.m_scriptPos = 12;

                    // Starts just past the right edge of the screen, whatever x was passed.
                    this.m_posX = GameWorld.cameraX + MainCanvas.screenWidth + this.m_width;
                    break;
                }

                case 3:
                {
                    this.m_sprite = script[pos++];
                    this.m_sequence = script[pos++];
                    short size = script[pos++];
                    this.m_width = size & 255;
                    this.m_height = size >> 8;
                    // Points added to the score when slot 0 touches this actor.
                    this.m_timer = script[pos++];
                    short reserved = script[pos++];
                    this.m_frameDelay = script[pos++];
                    this.m_scriptPos = 7;

                    this.m_radius = this.m_width - (this.m_width >> 2);
                    // Also placed just past the right edge of the screen.
                    this.m_posX = GameWorld.cameraX + MainCanvas.screenWidth + this.m_width;
                    break;
                }

                case 4:
                {
                    this.m_sprite = script[pos++];
                    this.m_sequence = script[pos++];
                    short size = script[pos++];
                    this.m_width = size & 255;
                    this.m_height = size >> 8;
                    this.m_radius = this.m_width - (this.m_width >> 2);
                    short speed = script[pos++];
                    this.m_vspeed = speed & 255;
                    this.m_altSpeed = speed >> 8;
                    // Length of the pause in state 5 after touching slot 0.
                    this.m_genericVarQ0 = script[pos++];
                    short reserved = script[pos++];
                    this.m_frameDelay = script[pos++];
                    this.m_velX = this.m_vspeed;
                    // Ticks until the next row change toward slot 0; for a non-negative random
                    // value this is 6 to 20.
                    this.m_genericVar1 = GameWorld.randomInt() % 15 + 6;
                    // Starting in state 5 with a nonzero speed makes the first update stop the
                    // actor and wait m_genericVarQ0 ticks on animation 13. It switches to
                    // animation 8 and starts chasing when that wait ends.
                    this.m_state = 5;
                    break;
                }

                case 5:
                {
                    this.m_width = script[pos++];
                    // This height entry is also read as script[base + 2], which paint uses as the
                    // number of bar lines and update as the hit window. The packed size read
                    // further down replaces both fields.
                    this.m_height = script[pos++];
                    // Type 5 takes its position from the record, overriding the x and y arguments.
                    this.m_posX = script[pos++];
                    this.m_posY = script[pos++];
                    this.m_genericVar1 = script[pos++];
                    // Colour for the bar lines: two entries joined as the low and high 16 bits of
                    // one int.
                    this.m_timer = GameWorld.toUnsignedShort(script[pos++]);
                    this.m_timer |= GameWorld.toUnsignedShort(script[pos++]) << 16;
                    this.m_genericVarQ0 = 0;
                    // Skips five entries that other methods read directly. update reads base + 8,
                    // 9 and 10 as point values, and paint reads base + 11 and 12 as the world
                    // position of the image.
                    pos += 5;

                    this.m_sprite = script[pos++];
                    this.m_sequence = 0;
                    short size = script[pos++];
                    this.m_width = size & 255;
                    this.m_height = size >> 8;
                    pos++;

                    this.m_scriptPos = 19;
                    // Read again in update as script[base + 16]: the number of ticks without a
                    // matched key press before the animation switches to offset 19.
                    short reserved = script[pos++];
                    this.m_frameDelay = script[pos++];
                    break;
                }

                case 6:
                {
                    this.m_sprite = script[pos++];
                    this.m_sequence = script[pos++];
                    short size = script[pos++];
                    this.m_width = size & 255;
                    this.m_height = size >> 8;
                    this.m_radius = this.m_width - (this.m_width >> 2);
                    short speed = script[pos++];
                    this.m_altSpeed = speed;
                    this.m_vspeed = speed;
                    this.m_flags |= script[pos++];
                    pos += 4;
                    this.m_frameDelay = script[pos++];

                    this.m_scriptPos = 11;
                    this.m_genericVar1 = 0;
                    break;
                }

                case 7:
                {
                    // Counts live type 7 actors; update subtracts one when a type 7 actor returns
                    // -1.
                    GameWorld.scriptBusy++;
                    this.m_sprite = script[pos++];
                    this.m_sequence = script[pos++];
                    short size = script[pos++];
                    this.m_width = size & 255;
                    this.m_height = size >> 8;
                    short speed = script[pos++];
                    this.m_vspeed = speed & 255;
                    this.m_altSpeed = speed >> 8;
                    this.m_velX = (0 == direction) ? this.m_vspeed : -this.m_vspeed;
                    // This skipped entry is read in update as script[base + 5], the score for
                    // defeating the actor.
                    pos++;

                    // Reread in update as script[base + 6] to reload this timer after each pause.
                    this.m_timer = script[pos++];
                    // This skipped entry is read in update as script[base + 7], the blink length
                    // when defeated.
                    pos++;
                    short reserved = script[pos++];
                    this.m_frameDelay = script[pos++];
                    this.m_scriptPos = 10;

                    this.m_radius = this.m_width - (this.m_width >> 2);
                    // Enters from the side it moves away from. Direction 0 starts left of the
                    // camera and walks right; any other direction starts right of the screen and
                    // walks left.
                    this.m_posX = (this.m_direction == 0) ? (GameWorld.cameraX - this.m_width) : (GameWorld.cameraX + MainCanvas.screenWidth + this.m_width);
                    break;
                }

                case 8:
                {
                    this.m_sprite = script[pos++];
                    this.m_sequence = script[pos++];
                    short size = script[pos++];
                    this.m_width = size & 255;
                    this.m_height = size >> 8;
                    this.m_radius = this.m_width - (this.m_width >> 2);
                    // This skipped entry is read in update as script[base + 4], the score when
                    // defeated.
                    pos++;

                    this.m_anim = script[pos++];
                    // Writes the record's tile value into map layer 0 at the actor's cell; on
                    // defeat, update writes tile 1 there instead.
                    this.placeTile(0, script[pos++]);
                    short reserved = script[pos++];
                    this.m_frameDelay = script[pos++];
                    this.m_scriptPos = 9;

                    // Blink length that takeDamage copies into m_blink after each hit.
                    this.m_timer = 8;
                    break;
                }

                case 9:
                {
                    this.m_sprite = script[pos++];
                    this.m_sequence = script[pos++];
                    short size = script[pos++];
                    this.m_width = size & 255;
                    this.m_height = size >> 8;
                    this.m_radius = this.m_width - (this.m_width >> 2);
                    // This skipped entry is read in update as script[base + 4], the score paid
                    // when another actor puts this one into state 5. This type reads no frame
                    // delay or animation offset.
                    pos++;

                    break;
                }

                case 10:
                    this.m_genericVarQ0 = script[pos++];
                    // The record gives both the start position and a home position. m_timer and
                    // m_genericVar1 keep x and y for the clip window in paint and the resting
                    // height in update, while m_posY moves.
                    this.m_posX = this.m_timer = script[pos++];
                    this.m_posY = this.m_genericVar1 = script[pos++];
                    // Speed of the rise and descent.
                    this.m_velY = script[pos++];
                    break;

                case 11:
                {
                    this.m_sprite = script[pos++];
                    this.m_sequence = script[pos++];
                    short size = script[pos++];
                    this.m_width = size & 255;
                    this.m_height = size >> 8;
                    this.m_radius = this.m_width - (this.m_width >> 2);
                    short speed = script[pos++];
                    this.m_vspeed = speed & 255;
                    this.m_altSpeed = speed >> 8;
                    // Skipped entries read in update: script[base + 5] is the hurt duration and
                    // script[base + 6] the blink length after a hit.
                    pos++;

                    pos++;

                    short reserved = script[pos++];
                    this.m_frameDelay = script[pos++];
                    this.m_scriptPos = 8;

                    // Starts at the x of the first note column, with y derived from that column's
                    // entries in GameWorld.laneData.
                    this.m_posX = GameWorld.laneData[0];
                    this.m_posY = GameWorld.laneData[1] + GameWorld.laneData[2] - 6 + 21;
                    break;
                }

                case 12:
                {
                    this.m_sprite = script[pos++];
                    this.m_sequence = script[pos++];
                    short size = script[pos++];
                    this.m_width = size & 255;
                    this.m_height = size >> 8;
                    this.m_radius = this.m_width - (this.m_width >> 2);
                    short speed = script[pos++];
                    this.m_vspeed = speed & 255;
                    this.m_altSpeed = speed >> 8;
                    pos++;

                    pos++;

                    this.m_genericVarQ0 = 0;

                    short reserved = script[pos++];
                    this.m_frameDelay = script[pos++];
                    this.m_velX = this.m_vspeed;
                    break;
                }

                case 13:
                    this.m_width = script[pos++];
                    this.m_height = script[pos++];
                    this.m_vspeed = script[pos++];
                    this.m_velX = (this.m_direction == 0) ? this.m_vspeed : -this.m_vspeed;

                    pos++;

                    // Line colour, joined from two entries as for type 5.
                    this.m_timer = GameWorld.toUnsignedShort(script[pos++]);
                    this.m_timer |= GameWorld.toUnsignedShort(script[pos++]) << 16;
                    break;

                case 14:
                {
                    this.m_sprite = script[pos++];
                    this.m_sequence = script[pos++];
                    short size = script[pos++];
                    this.m_width = size & 255;
                    this.m_height = size >> 8;
                    this.m_radius = this.m_width - (this.m_width >> 2);
                    short speed = script[pos++];
                    this.m_vspeed = speed & 255;
                    this.m_altSpeed = speed >> 8;
                    this.m_velX = -this.m_vspeed;

                    this.m_timer = script[pos++];
                    // This skipped entry is read in update as script[base + 6], the score when
                    // defeated.
                    pos++;

                    // m_frame is used as a flag here. Type 14 never calls advanceFrame, so the
                    // value stays. paint draws an extra two-frame sprite when it is 0 and always
                    // draws the body from m_sequence alone.
                    this.m_frame = script[pos++];
                    if (0 == this.m_frame)
                    {
                        // With the flag at 0, the actor starts at the right edge and spawns the
                        // two records named next, one row above and one row below its y.
                        this.m_posX = GameWorld.cameraX + MainCanvas.screenWidth + this.m_width;
                        GameWorld.spawnSprite(script[pos++], this.m_posX, this.m_posY - GameWorld.rowHeight, this.m_direction, 0);
                        GameWorld.spawnSprite(script[pos++], this.m_posX, this.m_posY + GameWorld.rowHeight, this.m_direction, 0);
                    }
                    else
                    {
                        // Skips the two spawn ids so the hit-point entry is read from the same
                        // offset either way.
                        pos += 2;
                    }

                    // Hit points. The entry after it, script[base + 11], is the amount offered to
                    // slot 0's requestAction.
                    this.m_anim = script[pos++];
                    break;
                }

                case 15:
                    // Takes the next of four popup slots; nextSlot runs 0, 1, 2, 3, 0 because of
                    // the & 3.
                    this.m_timer = nextSlot;
                    nextSlot = nextSlot + 1 & 3;
                    // The state argument is reused as an index that selects the icon, the stat
                    // shown and the popup's x position; the state itself restarts at 0.
                    this.m_genericVar1 = this.m_state;
                    this.m_state = 0;
                    // Places popups one screen width plus 33 pixels apart, with index 0 centred on
                    // screen. With a 176-pixel screen, index 2 gives 209 * 2 + 88 = 506.
                    this.m_posX = (MainCanvas.screenWidth + 33) * this.m_genericVar1 + (MainCanvas.screenWidth >> 1);
                    // Records this slot in GameWorld.trackedSprite.
                    GameWorld.trackedSprite = this.m_index;
                    break;

                case 16:
                {
                    this.m_state = 0;
                    short size = script[pos++];
                    this.m_width = size & 255;
                    this.m_height = size >> 8;
                    // Moves y down by half of height + 6; update and paint treat m_posY as the
                    // bottom of the gauge.
                    this.m_posY += this.m_height + 6 >> 1;
                    // The fill starts empty and grows by m_vspeed << 1, here 2 per tick.
                    this.m_gaugeFill = 0;
                    this.m_vspeed = 1;
                    // 0 for a gauge on the left half of the screen, 1 otherwise. This picks the
                    // key that stops the gauge (2 or 5) and slot 0's reaction animation.
                    this.m_genericVarQ0 = ((this.m_posX < MainCanvas.screenWidth >> 1) ? 0 : 1);
                    break;
                }

                case 17:
                {
                    this.m_sprite = script[pos++];
                    this.m_sequence = script[pos++];
                    short size = script[pos++];
                    this.m_width = size & 255;
                    this.m_height = size >> 8;
                    short reserved = script[pos++];
                    this.m_frameDelay = script[pos++];
                    this.m_scriptPos = 7;

                    break;
                }

                default:
                    break;
            }
        }
    }


    /**
     * Reads the table from GameWorld's stream in a fixed order: a total entry count, the size of
     * the index section, then that many shorts. Until it runs, readScript returns -1 and
     * initFromScript finds no record.
     */
    public static void loadScript()
    {
        short count = GameWorld.readShort();
        script_length = GameWorld.readShort();
        script = GameWorld.archive.readShorts(count);
    }


    /**
     * Returns 0 when this actor and the one in the given slot do not touch. Otherwise it returns
     * the signed x distance from the other actor to this one, or 1 when both share the same x, so
     * a contact never reads as 0. Vertically, each actor covers m_posY to m_posY + m_laneSpan.
     */
    public int checkCollision(int index)
    {
        int result = 0;
        Actor other = GameWorld.sprites[index];
        if ((this.m_posY <= other.m_posY + other.m_laneSpan) && (this.m_posY + this.m_laneSpan >= other.m_posY))
        {
            int distance;
            int delta = distance = this.m_posX - other.m_posX;
            if (distance < 0)
            {
                distance = -distance;
            }

            // The shift binds after the addition, so the contact distance is half the summed
            // radii. Radii 24 and 18 give 21: a distance of 20 touches and 21 does not.
            if (distance < this.m_radius + other.m_radius >> 1)
            {
                result = (0 != delta) ? delta : 1;
            }
        }

        return result;
    }


    /**
     * When the actors touch, moves the other actor to one pixel inside the contact distance, on
     * the side it was already on, and returns checkCollision's result; otherwise it returns 0. The
     * one pixel of overlap keeps the contact reported on the next call.
     */
    public int pushApart(int index)
    {
        Actor other = GameWorld.sprites[index];
        int delta;
        if (0 != (delta = this.checkCollision(index)))
        {
            // Example with contact distance 21 and this actor at x 100: another actor at 90 (delta
            // 10) is placed at 80, and one at 110 (delta -10) at 120.
            other.m_posX = (-1 < delta) ? (this.m_posX - (this.m_radius + other.m_radius >> 1) + 1) : (this.m_posX + (this.m_radius + other.m_radius >> 1) - 1);
        }

        return delta;
    }


    /**
     * Scans every slot below GameWorld.spriteCount and returns the first one touching this actor,
     * or -1 if none. It skips this actor, the slot stored in m_genericVar1 and every actor of
     * ignoredType.
     */
    public int findCollider(int ignoredType)
    {
        for (int index = 0; index < GameWorld.spriteCount; index++)
        {
            if ((index != this.m_index) && (index != this.m_genericVar1) && (ignoredType != GameWorld.sprites[index].m_type) && (0 != this.checkCollision(index)))
            {
                return index;
            }
        }

        return -1;
    }


    /**
     * Only type 4 actors have an effect. The touch costs one life, and this actor enters state 5
     * when loseLives returns true or state 9 when it returns false.
     */
    public void reactTo(Actor other)
    {
        switch (other.m_type)
        {
            case 4:
                if (false == GameWorld.loseLives(1))
                {
                    this.m_state = 9;
                    break;
                }
                this.m_state = 5;
                break;

            default:
                break;
        }
    }


    /**
     * Runs one tick of this actor's type-specific state machine. Most branches finish by calling
     * advanceFrame, and every call ends with the blink step. The result is -1 when the actor is
     * finished (its end animation reached, its score paid or the screen left) and 0 otherwise.
     */
    public int update()
    {
        int result = 0;
        switch (this.m_type)
        {
            case 0:
            case 18:
            {
                // Types 0 and 18 run a call-and-response round. States 5 and 6 play m_genericVarQ0
                // notes from GameWorld.script starting at GameWorld.counter; states 8 to 10 let
                // the player repeat them; states 11 to 13 settle the outcome. States 1 to 3 play
                // one animation chosen by GameWorld, and states 14 and 15 open a timed press
                // window.
                switch (this.m_state)
                {
                    case 1:
                        this.setScriptPos(GameWorld.spawnFlags);
                        this.m_state = 3;
                        break;

                    case 2:
                        this.setScriptPos(GameWorld.spawnMode);
                        this.m_state = 3;
                        break;

                    case 3:
                        // An entry of 127 at the current animation offset is the end marker; the
                        // actor then asks to be removed.
                        if (127 == script[this.readScript(this.m_verb) + this.m_scriptPos])
                        {
                            result = -1;
                        }
                        break;

                    case 4:
                        // Starts a new round with GameWorld.skyColor notes and the idle animation
                        // at offset 13.
                        this.m_genericVarQ0 = GameWorld.skyColor;
                        this.m_state = 0;
                        this.setScriptPos(13);
                        break;

                    case 5:
                        this.m_timer = 0;
                        this.m_genericVar1 = 0;
                        this.m_state += 1;
                        // fall through: play the note sequence
                    case 6:
                        // The timer is tested before it is decremented, so each note lasts (note &
                        // 31) + 4 ticks.
                        if (0 >= this.m_timer--)
                        {
                            if (this.m_genericVar1 < this.m_genericVarQ0)
                            {
                                // Each note byte packs a duration in the low five bits and a lane
                                // above them. Note 69 has duration 5, so the timer is set to 8,
                                // and lane 2, whose animation starts at offset 7 + 2 * 2 = 11.
                                byte note = GameWorld.script[GameWorld.counter + this.m_genericVar1];
                                this.m_timer = (note & 31) + 3;
                                this.setScriptPos(7 + (note >> 5) * 2);
                                this.m_genericVar1 += 1;
                            }
                            else
                            {
                                // After the last note, the count grows by GameWorld.skyColor and
                                // the actor returns to idle in state 0.
                                this.m_genericVarQ0 += GameWorld.skyColor;
                                GameWorld.showBubble(1);
                                this.setScriptPos(13);
                                this.m_state = 0;
                            }
                        }
                        else if (3 >= this.m_timer)
                        {
                            // During the last three ticks of a note the idle animation shows, so
                            // repeated notes on the same lane stay distinguishable.
                            this.setScriptPos(13);
                        }
                        break;

                    case 7:
                        this.m_genericVarQ0 = GameWorld.skyColor;
                        this.setScriptPos(13);
                        this.m_state = 0;
                        break;

                    case 8:
                        this.m_timer = 0;
                        this.m_genericVar1 = 0;
                        this.m_state += 1;
                        // fall through: wait for the player's input
                    case 9:
                    {
                        int key;
                        if (-1 != (key = MainCanvas.getHeldAction()))
                        {
                            System.out.println(new StringBuffer().append("KEY Appuye=").append(key).toString());
                            // Keys 9, 2 and 49 choose lanes 0, 1 and 2, each starting the
                            // animation at 7 + 2 * lane, the same mapping as in playback. The key
                            // is kept in GameWorld.pendingAction so state 10 can tell when it is
                            // released.
                            switch (key)
                            {
                                case 2:
                                    GameWorld.pendingAction = key;
                                    this.m_timer = 0;
                                    this.m_lane = 1;
                                    this.setScriptPos(9);
                                    this.m_state = 10;
                                    break;

                                case 9:
                                    GameWorld.pendingAction = key;
                                    this.m_timer = 0;
                                    this.m_lane = 0;
                                    this.setScriptPos(7);
                                    this.m_state = 10;
                                    break;

                                case 49:
                                    GameWorld.pendingAction = key;
                                    this.m_timer = 0;
                                    this.m_lane = 2;
                                    this.setScriptPos(11);
                                    this.m_state = 10;
                                    break;

                                default:
                                    break;
                            }
                        }
                        else if (10 <= ++this.m_timer)
                        {
                            // Ten ticks without a recognised key count as a miss.
                            this.m_state = 11;
                        }
                        break;
                    }

                    case 10:
                    {
                        // The note the player must match; m_genericVar1 is the index of the next
                        // note.
                        byte note = GameWorld.script[GameWorld.counter + this.m_genericVar1];
                        // Nothing is judged while the same key stays held; the check runs on the
                        // first tick the held key changes.
                        if (GameWorld.pendingAction != MainCanvas.getHeldAction())
                        {
                            // m_timer has counted the ticks the key was held, so delta is how far
                            // the hold was from the note's duration. A lane match within 3 ticks
                            // counts as correct.
                            int delta = (note & 31) - this.m_timer;
                            if (0 > delta)
                            {
                                delta = -delta;
                            }

                            if ((note >> 5) == this.m_lane && delta <= 3)
                            {
                                this.m_genericVar1 += 1;
                                // m_velX holds the furthest note reached in earlier attempts, so
                                // score is paid once per note: the record's entry at base + 4,
                                // plus 7 when the hold matched the duration exactly.
                                if (this.m_genericVar1 > this.m_velX)
                                {
                                    GameWorld.score += script[this.readScript(this.m_verb) + 4];
                                    if (0 == delta)
                                    {
                                        GameWorld.score += 7;
                                    }
                                    this.m_velX = this.m_genericVar1;
                                }

                                // More notes remain, so the actor goes back to waiting for the
                                // next key.
                                if (this.m_genericVar1 < this.m_genericVarQ0)
                                {
                                    this.m_timer = 0;
                                    this.m_state = 9;
                                    this.setScriptPos(13);
                                    break;
                                }

                                // The whole sequence was repeated. State 13 closes the round after
                                // 10 ticks, the best-note counter is cleared, and the actor in
                                // slot 1 jumps to animation offset 20.
                                this.setScriptPos(13);
                                this.m_timer = 10;
                                this.m_state = 13;
                                this.m_velX = 0;
                                GameWorld.sprites[1].setScriptPos(20);
                                break;
                            }

                            this.m_state = 11;
                            break;
                        }

                        // Holding past the note's duration plus three ticks is a miss.
                        if (++this.m_timer > (note & 31) + 3)
                        {
                            this.m_state = 11;
                        }
                        break;
                    }

                    // A miss costs a life. If loseLives returns false, the round ends at once with
                    // bubble 0; otherwise a 10-tick pause follows.
                    case 11:
                        this.setScriptPos(15);
                        if (false == GameWorld.loseLives(1))
                        {
                            GameWorld.showBubble(0);
                            this.m_state = 0;
                            break;
                        }
                        this.m_timer = 10;
                        this.m_state += 1;
                        // fall through
                    case 12:
                        // After the pause, the miss is counted and the note count of the actor in
                        // slot 1 drops by GameWorld.skyColor.
                        if (0 >= --this.m_timer)
                        {
                            GameWorld.missCount++;
                            GameWorld.sprites[1].m_genericVarQ0 -= GameWorld.skyColor;
                            GameWorld.showBubble(1);
                            this.setScriptPos(13);
                            this.m_state = 0;
                        }
                        break;

                    // Round won: the note count grows by GameWorld.skyColor once 10 ticks have
                    // passed.
                    case 13:
                        if (0 >= --this.m_timer)
                        {
                            this.m_genericVarQ0 += GameWorld.skyColor;
                            GameWorld.showBubble(1);
                            this.setScriptPos(13);
                            this.m_state = 0;
                        }
                        break;

                    case 14:
                        // Press window. The frame delay is set to twice m_vspeed, so the window
                        // lasts as long as the animation from offset 9 takes to reach its 127 end
                        // marker.
                        this.m_frameDelay = this.m_vspeed << 1;
                        this.setScriptPos(9);
                        this.m_state += 1;
                        // fall through
                    case 15:
                        // Reaching the end marker before key 8 is pressed costs a life, and slot 0
                        // plays animation 18.
                        if (127 == script[this.readScript(this.m_verb) + this.m_scriptPos])
                        {
                            GameWorld.loseLives(1);
                            GameWorld.showBubble(0);
                            GameWorld.sprites[0].setScriptPos(18);
                            this.setScriptPos(7);
                            this.m_state = 0;
                            break;
                        }

                        // Pressing key 8 in time makes slot 0 play animation 15 instead, with no
                        // penalty.
                        if (MainCanvas.getPressedAction() == 8)
                        {
                            GameWorld.sprites[0].setScriptPos(15);
                            this.setScriptPos(7);
                            this.m_state = 0;
                        }
                        break;

                    default:
                        break;
                }

                this.advanceFrame();
            }
            break;

            case 1:
            {
                // Type 1 moves right at m_velX every tick. Keys 1 and 6 move it one row up or
                // down, between GameWorld.baseY and the last of GameWorld.laneCount rows.
                int base = this.readScript(this.m_verb);
                int key = MainCanvas.getHeldAction();
                // Counts ticks since the last shot; key 8 fires only while it is above 0.
                this.m_genericVar1 += 1;
                boolean again;
                do
                {
                    again = false;
                    switch (this.m_state)
                    {
                        case 0:
                            if ((1 == key) && (this.m_posY > GameWorld.baseY))
                            {
                                // Target y is one row up, and state 2 moves toward it at
                                // m_altSpeed. Setting again reruns the switch so the first step
                                // happens in this same tick.
                                this.m_timer = this.m_posY - GameWorld.rowHeight;
                                this.m_velY = -this.m_altSpeed;
                                this.m_state = 2;
                                again = true;
                                break;
                            }

                            if ((6 == key) && (this.m_posY < GameWorld.baseY + GameWorld.rowHeight * (GameWorld.laneCount - 1)))
                            {
                                this.m_timer = this.m_posY + GameWorld.rowHeight;
                                this.m_velY = this.m_altSpeed;
                                this.m_state = 3;
                                again = true;
                                break;
                            }

                            // Firing needs bit 1 of the flags. The new actor is spawned 7 pixels
                            // ahead and gets this actor's slot in its m_genericVar1, a slot that
                            // findCollider skips.
                            if ((8 == key) && (2 == (this.m_flags & 2)) && (this.m_genericVar1 > 0))
                            {
                                int spawned;
                                if (-1 != (spawned = GameWorld.spawnSprite(1, this.m_posX + 7, this.m_posY, 0, 1)))
                                {
                                    GameWorld.sprites[spawned].m_genericVar1 = this.m_index;
                                }

                                this.m_genericVar1 = 0;
                                this.m_posX += this.m_velX;
                                break;
                            }

                            this.m_posX += this.m_velX;
                            break;

                        case 2:
                            this.m_posY += this.m_velY;
                            // Snaps to the target row once it is reached or passed; horizontal
                            // movement continues during the row change.
                            if (this.m_posY <= this.m_timer)
                            {
                                this.m_posY = this.m_timer;
                                this.m_state = 0;
                            }

                            this.m_posX += this.m_velX;
                            break;

                        case 3:
                            this.m_posY += this.m_velY;
                            if (this.m_posY >= this.m_timer)
                            {
                                this.m_posY = this.m_timer;
                                this.m_state = 0;
                            }

                            this.m_posX += this.m_velX;
                            break;

                        case 5:
                            // First tick of a hit: the actor takes its last step, stops, starts a
                            // pause of m_genericVarQ0 ticks and is charged the amount stored by
                            // requestAction. If loseLives returns false, it stays in state 9.
                            if (0 != this.m_velX)
                            {
                                this.m_posX += this.m_velX;
                                this.m_velX = 0;
                                this.m_timer = this.m_genericVarQ0;
                                GameWorld.showBubble(2);
                                this.setScriptPos(15);
                                if (false == GameWorld.loseLives(this.m_genericVarQ2))
                                {
                                    this.m_state = 9;
                                }

                                this.m_genericVarQ2 = 0;
                                break;
                            }

                            // When the pause ends, the actor resumes at its normal speed and
                            // blinks for the length in the record entry that initFromScript
                            // skipped.
                            if (0 >= this.m_timer--)
                            {
                                this.m_velX = this.m_vspeed;
                                this.m_state = 0;
                                this.m_blink = script[base + 7];
                                GameWorld.restoreScriptMode();
                                this.setScriptPos(10);
                            }
                            break;

                        default:
                            break;
                    }
                }
                while (again);

                this.advanceFrame();
            }
            break;

            case 2:
            {
                // Type 2 walks left and hits slot 0 on contact. Breaking out of the labelled block
                // skips the defeat check, while a plain break from the switch falls through to it.
                handled:
                {
                    switch (this.m_state)
                    {
                        case 0:
                        {
                            int base = this.readScript(this.m_verb);
                            // Contact counts only when slot 0 accepts the hit, offered with the
                            // record entry at base + 7. Each accepted contact also costs this
                            // actor one hit point.
                            if ((0 != this.checkCollision(0)) && (true == GameWorld.sprites[0].requestAction(script[base + 7])))
                            {
                                // takeDamage returns true while the actor survives. A false result
                                // means it is now in state 4 and falls through to the defeat
                                // check.
                                if (false != this.takeDamage(1))
                                {
                                    this.m_state = 0;
                                    break handled;
                                }
                                break;
                            }

                            this.m_posX += this.m_velX;
                            break handled;
                        }

                        // Defeated and waiting for its blink to run out.
                        case 4:
                            break;

                        // State 5 comes from another actor's requestAction and costs one hit
                        // point.
                        case 5:
                            if (false != this.takeDamage(1))
                            {
                                this.m_state = 0;
                                break handled;
                            }
                            break;

                        default:
                            break handled;
                    }

                    // defeated: score once the blinking is over
                    if (0 == this.m_blink)
                    {
                        // The record's entry at base + 9 is the reward. On stage 9, a defeated
                        // actor also spawns entry 8 just below its frame offset.
                        GameWorld.score += script[this.readScript(this.m_verb) + 9];
                        if (9 == GameWorld.stage)
                        {
                            GameWorld.spawnSprite(8, this.m_posX, this.m_posY + (8 + this.getFrameOffsetY()), 0, 1);
                        }

                        result = -1;
                    }
                }

                // Leaving the screen on the left ends the actor, whatever its state.
                if (this.m_posX + (this.m_width >> 1) < GameWorld.cameraX)
                {
                    result = -1;
                }

                this.advanceFrame();
            }
            break;

            case 3:
            {
                boolean again;
                do
                {
                    again = false;
                    switch (this.m_state)
                    {
                        case 0:
                            // A touch by slot 0 pays m_timer points once. The loop reruns so state
                            // 1 starts moving right by 16 pixels per tick in this same call, until
                            // the actor is past the right edge.
                            if (0 != this.checkCollision(0))
                            {
                                GameWorld.score += this.m_timer;
                                this.m_state = 1;
                                again = true;
                            }

                            if (this.m_posX + (this.m_width >> 1) < GameWorld.cameraX)
                            {
                                result = -1;
                            }
                            break;

                        case 1:
                            this.m_posX += 16;
                            if (this.m_posX - (this.m_width >> 1) > GameWorld.cameraX + MainCanvas.screenWidth)
                            {
                                result = -1;
                            }
                            break;

                        default:
                            break;
                    }
                }
                while (again);

                this.advanceFrame();
            }
            break;

            case 4:
            {
                boolean again;
                do
                {
                    again = false;
                    switch (this.m_state)
                    {
                        case 0:
                            // On contact, slot 0 reacts through reactTo and this actor enters its
                            // pause state; the rerun stops it in this same tick.
                            if (0 != this.checkCollision(0))
                            {
                                GameWorld.sprites[0].reactTo(this);
                                this.m_state = 5;
                                again = true;
                                break;
                            }

                            // When the countdown runs out, the actor steps one row toward slot 0's
                            // y (or stays if they share a row) and draws a new countdown.
                            if (0 >= --this.m_genericVar1)
                            {
                                if (GameWorld.sprites[0].m_posY < this.m_posY)
                                {
                                    this.m_timer = this.m_posY - GameWorld.rowHeight;
                                    this.m_velY = -this.m_altSpeed;
                                    this.m_state = 2;
                                    again = true;
                                }
                                else if (GameWorld.sprites[0].m_posY > this.m_posY)
                                {
                                    this.m_timer = this.m_posY + GameWorld.rowHeight;
                                    this.m_velY = this.m_altSpeed;
                                    this.m_state = 3;
                                    again = true;
                                }

                                this.m_genericVar1 = GameWorld.randomInt() % 15 + 6;
                            }
                            break;

                        case 2:
                            this.m_posY += this.m_velY;
                            if (this.m_posY <= this.m_timer)
                            {
                                this.m_posY = this.m_timer;
                                this.m_state = 0;
                            }
                            break;

                        case 3:
                            this.m_posY += this.m_velY;
                            if (this.m_posY >= this.m_timer)
                            {
                                this.m_posY = this.m_timer;
                                this.m_state = 0;
                            }
                            break;

                        // Pause: the first tick stops the actor for m_genericVarQ0 ticks on
                        // animation 13; afterwards it resumes at m_vspeed on animation 8.
                        case 5:
                            if (0 != this.m_velX)
                            {
                                this.m_velX = 0;
                                this.m_timer = this.m_genericVarQ0;
                                this.setScriptPos(13);
                                break;
                            }

                            if (0 >= this.m_timer--)
                            {
                                this.m_velX = this.m_vspeed;
                                this.m_state = 0;
                                this.setScriptPos(8);
                            }
                            break;

                        default:
                            break;
                    }
                }
                while (again);

                // Horizontal movement is applied after the state switch, so it continues during
                // row changes.
                this.m_posX += this.m_velX;
                this.advanceFrame();
            }
            break;

            case 5:
            {
                switch (this.m_state)
                {
                    case 0:
                    {
                        int key;
                        // Type 5 judges key presses against notes falling in the columns of
                        // GameWorld.laneData. Each column has seven entries: x at 0, y at 1, its
                        // key at 4, and the read and end positions of its ring of pending notes at
                        // 5 and 6.
                        if (-1 != (key = MainCanvas.getPressedAction()))
                        {
                            for (int column = 0; column < GameWorld.columnCount; column++)
                            {
                                int columnBase = 7 * column;
                                if (key == GameWorld.laneData[columnBase + 4])
                                {
                                    // script[base + 2] is also the hit window. The search range
                                    // runs from hitWindow + m_genericVar1 pixels above m_posY to
                                    // m_genericVar1 pixels below it.
                                    short hitWindow = script[this.readScript(this.m_verb) + 2];
                                    int queueEnd = GameWorld.laneData[columnBase + 6];
                                    int queuePos = GameWorld.laneData[columnBase + 5];
                                    // GameWorld.laneTimes stores ringSize pairs per column: a note
                                    // id, with bit 8 set once played, and a position that is
                                    // shifted right by 3 and added to the column's y.
                                    int entry = column * 2 * GameWorld.ringSize + queuePos * 2;
                                    int columnStart = column * 2 * GameWorld.ringSize;
                                    int hitEntry = 0;
                                    int columnY = GameWorld.laneData[columnBase + 1];
                                    int rangeTop = this.m_posY - hitWindow - this.m_genericVar1;
                                    int rangeBottom = this.m_posY + this.m_genericVar1;
                                    short noteLength = 0;
                                    int offset = 0;
                                    int hitBase = -1;
                                    short points = -1;
                                    this.m_genericVarQ0 = 0;
                                    // look for the first unplayed note of this column inside the hit range
                                    while (queuePos != queueEnd)
                                    {
                                        int noteId = GameWorld.laneTimes[entry + 0];
                                        if (0 == (noteId & 256))
                                        {
                                            int noteBase = noteId * GameWorld.noteStride;
                                            short length = GameWorld.noteData[noteBase + 4];
                                            int noteY = columnY + (GameWorld.laneTimes[entry + 1] >> 3);
                                            // The scan stops at the first unplayed note above the
                                            // range, so notes behind it are not examined.
                                            if (noteY < rangeTop)
                                            {
                                                break;
                                            }

                                            // A note counts when its tail, length pixels above
                                            // noteY, reaches the bottom of the range; notes wholly
                                            // below the range are passed over.
                                            if (noteY - length <= rangeBottom)
                                            {
                                                noteLength = length;
                                                offset = this.m_posY - noteY;
                                                hitBase = this.readScript(this.m_verb);
                                                hitEntry = entry;
                                                break;
                                            }
                                        }

                                        // Advances the ring index, wrapping to 0 at ringSize.
                                        queuePos = (queuePos + 1 != GameWorld.ringSize) ? (queuePos + 1) : 0;
                                        entry = columnStart + queuePos * 2;
                                    }

                                    if (-1 != hitBase)
                                    {
                                        // Marks the note played so no later press can take it
                                        // again.
                                        GameWorld.laneTimes[hitEntry + 0] |= 256;
                                        // offset is how far the note's head is above m_posY. With
                                        // a hit window of 4: head 3 above scores the entry at base
                                        // + 9, exactly 4 above scores base + 10, and 5 or more
                                        // above scores base + 8. The bubble follows the same case,
                                        // with a separate set on stage 4.
                                        if (0 <= offset)
                                        {
                                            if (offset > hitWindow)
                                            {
                                                points = script[hitBase + 8];
                                                GameWorld.showBubble((4 == GameWorld.stage) ? 13 : 7);
                                            }
                                            else if (offset == hitWindow)
                                            {
                                                points = script[hitBase + 10];
                                                GameWorld.showBubble((4 == GameWorld.stage) ? 15 : 11);
                                            }
                                            else
                                            {
                                                points = script[hitBase + 9];
                                                GameWorld.showBubble((4 == GameWorld.stage) ? 14 : 8);
                                            }
                                        }
                                        else if (0 <= offset + noteLength)
                                        {
                                            // The head is already below m_posY. If the note's
                                            // length still covers m_posY (head 5 below, length 10)
                                            // it scores base + 9; otherwise it scores base + 8.
                                            points = script[hitBase + 9];
                                            GameWorld.showBubble((4 == GameWorld.stage) ? 14 : 8);
                                        }
                                        else
                                        {
                                            points = script[hitBase + 8];
                                            GameWorld.showBubble((4 == GameWorld.stage) ? 13 : 7);
                                        }
                                    }

                                    // A negative point value is treated as a miss, the same as
                                    // finding no note.
                                    if (-1 < points)
                                    {
                                        int nextPos = this.m_scriptPos + 2;
                                        GameWorld.score += points;
                                        // Each hit moves the animation offset two entries on,
                                        // going back to 21 once it would pass 27.
                                        if (nextPos > 27)
                                        {
                                            this.setScriptPos(21);
                                            break;
                                        }

                                        this.setScriptPos(nextPos);
                                        break;
                                    }

                                    // Miss: a press on a column with no scoring note in range
                                    // costs a life.
                                    this.setScriptPos(29);
                                    GameWorld.loseLives(1);
                                    GameWorld.showBubble((4 == GameWorld.stage) ? 12 : 6);
                                    break;
                                }
                            }
                        }

                        // m_genericVarQ0 is reset by every press of a column key. When it reaches
                        // the record's entry at base + 16, the animation switches to offset 19.
                        if (++this.m_genericVarQ0 == script[this.readScript(this.m_verb) + 16])
                        {
                            this.setScriptPos(19);
                        }
                        break;
                    }

                    default:
                        break;
                }

                this.advanceFrame();
            }
            break;

            case 6:
            {
                int direction;
                // getEdgeFlags gives the held key, replaced by one that points back on screen when
                // the actor is outside the view. With no key, the last move in
                // GameWorld.pendingAction repeats, so the actor keeps sliding tile by tile until
                // the tile it lands on clears pendingAction.
                if (-1 == (direction = this.getEdgeFlags()))
                {
                    direction = GameWorld.pendingAction;
                }
                else
                {
                    GameWorld.pendingAction = direction;
                }

                boolean again;
                do
                {
                    again = false;
                    switch (this.m_state)
                    {
                        case 0:
                            if (1 == direction)
                            {
                                // canMoveBy returns true when the neighbouring tile is blocked or
                                // off screen, so false means the move may start.
                                if (false == this.canMoveBy(0, -1, 0))
                                {
                                    // Speed is doubled until GameWorld.frameNo passes
                                    // m_genericVar1, which a boost tile sets.
                                    int speed = (this.m_genericVar1 < GameWorld.frameNo) ? this.m_altSpeed : (this.m_altSpeed << 1);
                                    this.m_velY = -speed;
                                    this.m_state = 1;
                                    // Number of steps needed to cross one tile: 16-pixel tiles at
                                    // speed 4 take 4 steps.
                                    this.m_lane = GameWorld.maps[0].getTileHeight() / speed;
                                    this.setScriptPos(11);
                                    again = true;
                                }
                            }
                            else if (6 == direction)
                            {
                                if (false == this.canMoveBy(0, 1, 0))
                                {
                                    int speed = (this.m_genericVar1 < GameWorld.frameNo) ? this.m_altSpeed : (this.m_altSpeed << 1);
                                    this.m_velY = speed;
                                    this.m_state = 1;
                                    this.m_lane = GameWorld.maps[0].getTileHeight() / speed;
                                    this.setScriptPos(11);
                                    again = true;
                                }
                            }
                            else if (5 == direction)
                            {
                                if (false == this.canMoveBy(1, 0, 0))
                                {
                                    int speed = (this.m_genericVar1 < GameWorld.frameNo) ? this.m_vspeed : (this.m_vspeed << 1);
                                    this.m_velX = speed;
                                    this.m_state = 1;
                                    this.m_lane = GameWorld.maps[0].getTileWidth() / speed;
                                    this.setScriptPos(14);
                                    this.m_direction = 0;
                                    again = true;
                                }
                            }
                            else if (2 == direction)
                            {
                                if (false == this.canMoveBy(-1, 0, 0))
                                {
                                    int speed = (this.m_genericVar1 < GameWorld.frameNo) ? this.m_vspeed : (this.m_vspeed << 1);
                                    this.m_velX = -speed;
                                    this.m_state = 1;
                                    this.m_lane = GameWorld.maps[0].getTileWidth() / speed;
                                    this.setScriptPos(14);
                                    this.m_direction = 2;
                                    again = true;
                                }
                            }
                            else if ((8 == direction) && (2 == (this.m_flags & 2)))
                            {
                                // Key 8 starts state 8 if bit 1 of the flags is set; this is the
                                // state type 8 actors look for on slot 0, and it lasts three
                                // ticks.
                                this.m_state = 8;
                                this.setScriptPos(17);
                                this.m_timer = 2;
                                again = true;
                            }
                            break;

                        case 1:
                            this.m_posX += this.m_velX;
                            this.m_posY += this.m_velY;
                            if (0 >= --this.m_lane)
                            {
                                this.m_velY = 0;
                                this.m_velX = 0;
                                // On arrival, the tile under the actor decides what happens. 0
                                // stops it, 2 ends the game, 4 keeps the current move going, 8
                                // hurts unless the actor is blinking, 16 gives a speed boost, and
                                // 32 and 64 give 20 and 50 points. Tiles 16, 32 and 64 are
                                // replaced with tile 1 once taken.
                                switch (this.probeTile(0))
                                {
                                    case 0:
                                        GameWorld.pendingAction = -1;
                                        this.setScriptPos(19);
                                        this.m_state = 0;
                                        break;

                                    case 2:
                                        GameWorld.pendingAction = -1;
                                        GameWorld.triggerGameOver();
                                        this.m_state = 7;
                                        break;

                                    case 4:
                                        this.m_state = 0;
                                        break;

                                    case 8:
                                        GameWorld.pendingAction = -1;
                                        if (0 == this.m_blink)
                                        {
                                            GameWorld.setCamMode(0);
                                            if (true == GameWorld.loseLives(1))
                                            {
                                                // The hurt pause length is the low byte of
                                                // script[base + 6]; its high byte becomes the blink
                                                // length when the pause ends.
                                                this.m_timer = script[this.readScript(this.m_verb) + 6] & 255;
                                                this.m_state = 5;
                                                break;
                                            }

                                            this.m_state = 9;
                                            break;
                                        }

                                        this.m_state = 0;
                                        break;

                                    case 16:
                                        // The boost lasts for the number of frames in the record
                                        // entry at base + 7.
                                        this.m_genericVar1 = GameWorld.frameNo + script[this.readScript(this.m_verb) + 7];
                                        this.placeTile(0, 1);
                                        GameWorld.pendingAction = -1;
                                        this.setScriptPos(19);
                                        this.m_state = 0;
                                        break;

                                    case 32:
                                        this.placeTile(0, 1);
                                        GameWorld.score += 20;
                                        GameWorld.pendingAction = -1;
                                        this.setScriptPos(19);
                                        this.m_state = 0;
                                        break;

                                    case 64:
                                        this.placeTile(0, 1);
                                        GameWorld.score += 50;
                                        GameWorld.pendingAction = -1;
                                        this.setScriptPos(19);
                                        this.m_state = 0;
                                        break;

                                    // Any other tile value leaves the actor in state 1 with no
                                    // velocity, so the same tile is probed again on each following
                                    // tick.
                                    default:
                                        break;
                                }
                            }
                            break;

                        case 5:
                            // Holds animation 17 for the whole pause, then restores the camera
                            // mode set before the hit.
                            this.setScriptPos(17);
                            if (0 >= this.m_timer--)
                            {
                                GameWorld.restoreCamMode();
                                this.setScriptPos(11);
                                this.m_blink = script[this.readScript(this.m_verb) + 6] >> 8;
                                this.m_state = 0;
                            }
                            break;

                        case 8:
                            GameWorld.pendingAction = -1;
                            // Counting down from 2 with a post-decrement, the return to idle
                            // happens on the third tick, and again lets state 0 read input in that
                            // same tick.
                            if (0 >= this.m_timer--)
                            {
                                this.setScriptPos(19);
                                this.m_state = 0;
                                again = true;
                            }
                            break;

                        default:
                            break;
                    }
                }
                while (again);

                this.advanceFrame();
            }
            break;

            case 7:
            {
                // Type 7 walks across the screen, stopping to push slot 0 aside. Its record gives
                // the score at base + 5, the pause and walk length at base + 6 and the blink
                // length at base + 7.
                int base = this.readScript(this.m_verb);
                boolean again;
                do
                {
                    again = false;
                    switch (this.m_state)
                    {
                        case 0:
                        {
                            // pushApart moves slot 0 out of this actor's way and reports which
                            // side the contact is on.
                            int contact = this.pushApart(0);
                            // When the pause timer runs out during contact, the actor turns toward
                            // slot 0 by the contact's sign and attacks; without contact it walks
                            // on in its original direction.
                            if (0 >= this.m_timer--)
                            {
                                this.m_timer = script[base + 6];
                                if (0 != contact)
                                {
                                    this.m_direction = (contact > 0) ? 2 : 0;
                                    this.setScriptPos(17);
                                    this.m_state = 8;
                                    again = true;
                                    break;
                                }

                                this.m_direction = (this.m_velX < 0) ? 2 : 0;
                                this.setScriptPos(10);
                                this.m_state = 1;
                                break;
                            }

                            // If slot 0 is in its state 8 and faces this actor during contact
                            // (direction 2 when this actor is to its left), this actor is
                            // defeated. It then blinks and pays its score once the blink ends.
                            if ((0 != contact) && (8 == GameWorld.sprites[0].m_state) && (GameWorld.sprites[0].m_direction == ((contact < 0) ? 2 : 0)))
                            {
                                this.m_state = 4;
                                this.setScriptPos(20);
                                this.m_blink = script[base + 7];
                            }
                            break;
                        }

                        case 1:
                            // While this actor walks, slot 0 pushes it instead, and a contact puts
                            // it back into the pause state.
                            if (0 != GameWorld.sprites[0].pushApart(this.m_index))
                            {
                                this.setScriptPos(15);
                                this.m_state = 0;
                                break;
                            }

                            this.m_posX += this.m_velX;
                            break;

                        case 4:
                            if (0 == this.m_blink)
                            {
                                GameWorld.score += script[base + 5];
                                result = -1;
                            }
                            break;

                        case 8:
                        {
                            int contact = this.pushApart(0);
                            // The attack ends at the animation's end marker; if slot 0 is still in
                            // contact, it is hit through requestAction(0).
                            if (127 == script[base + this.m_scriptPos])
                            {
                                if (0 != contact)
                                {
                                    GameWorld.sprites[0].requestAction(0);
                                }

                                this.setScriptPos(15);
                                this.m_state = 0;
                            }
                            break;
                        }

                        default:
                            break;
                    }
                }
                while (again);

                // Leaving the screen on the side it walks toward ends the actor; an m_velX of 0
                // counts as walking right.
                if (0 <= this.m_velX)
                {
                    if (this.m_posX - (this.m_width >> 1) > GameWorld.cameraX + MainCanvas.screenWidth)
                    {
                        result = -1;
                    }
                }
                else if (this.m_posX + (this.m_width >> 1) < GameWorld.cameraX)
                {
                    result = -1;
                }

                // Keeps GameWorld.scriptBusy in step with the increment in initFromScript.
                if (-1 == result)
                {
                    GameWorld.scriptBusy -= 1;
                }

                this.advanceFrame();
            }
            break;

            case 8:
            {
                switch (this.m_state)
                {
                    case 0:
                        // Takes damage when slot 0 is in state 8 one 16-pixel cell away
                        // horizontally or vertically, but not diagonally. For example, slot 0 at
                        // (32, 48) and this actor at (48, 48) give dx 1 and dy 0.
                        if (8 == GameWorld.sprites[0].m_state)
                        {
                            int dx = this.m_posX - GameWorld.sprites[0].m_posX >> 4;
                            if (0 > dx)
                            {
                                dx = -dx;
                            }

                            int dy = this.m_posY - GameWorld.sprites[0].m_posY >> 4;
                            if (0 > dy)
                            {
                                dy = -dy;
                            }

                            if (((1 == dx) && (0 == dy)) || ((0 == dx) && (1 == dy)))
                            {
                                // The hit costs 2 while slot 0's boost is active, otherwise 1.
                                int damage = (GameWorld.sprites[0].m_genericVar1 > GameWorld.frameNo) ? 2 : 1;
                                this.setScriptPos(14);
                                // Surviving the hit starts a short recoil; a defeat sets state 4
                                // inside takeDamage.
                                if (false != this.takeDamage(damage))
                                {
                                    this.m_genericVar1 = 4;
                                    this.m_state = 5;
                                }
                            }
                        }
                        break;

                    case 5:
                        // The recoil counts down on its own; meanwhile the state 4 check below
                        // also runs, but m_blink starts at 8 after a hit and is still positive.
                        if (0 >= this.m_genericVar1--)
                        {
                            this.setScriptPos(9);
                            this.m_state = 0;
                            break;
                        }
                        // fall through
                    case 4:
                        // Once the blink ends, a defeated actor pays the record's entry at base +
                        // 4, writes tile 1 into its cell and asks to be removed.
                        if (0 == this.m_blink)
                        {
                            GameWorld.score += script[this.readScript(this.m_verb) + 4];
                            this.placeTile(0, 1);
                            result = -1;
                        }
                        break;

                    default:
                        break;
                }

                this.advanceFrame();
            }
            break;

            case 9:
            {
                switch (this.m_state)
                {
                    // Type 9 waits for another actor to put it into state 5 through requestAction,
                    // then pays its score and finishes at once.
                    case 5:
                    {
                        int base = this.readScript(this.m_verb);
                        GameWorld.score += script[base + 4];
                        result = -1;
                        break;
                    }

                    default:
                        break;
                }
            }
            break;

            case 10:
            {
                boolean again;
                do
                {
                    again = false;
                    switch (this.m_state)
                    {
                        case 0:
                            // Type 10 rises 40 pixels above its home y when GameWorld.countdown
                            // reaches 0 in sub-state 0, and sinks back to home when the countdown
                            // is 3 or less in sub-state 1.
                            if ((GameWorld.countdown <= 0) && (0 == GameWorld.subState))
                            {
                                this.m_state = 2;
                                again = true;
                                break;
                            }

                            if ((GameWorld.countdown <= 3) && (1 == GameWorld.subState))
                            {
                                this.m_state = 3;
                                again = true;
                            }
                            break;

                        case 2:
                            this.m_posY -= this.m_velY;
                            if (this.m_posY < this.m_genericVar1 - 40)
                            {
                                this.m_posY = this.m_genericVar1 - 40;
                                this.m_state = 0;
                            }
                            break;

                        case 3:
                            this.m_posY += this.m_velY;
                            if (this.m_posY >= this.m_genericVar1)
                            {
                                this.m_posY = this.m_genericVar1;
                                this.m_state = 0;
                            }
                            break;

                        default:
                            break;
                    }
                }
                while (again);
            }
            break;

            case 11:
            {
                int base = this.readScript(this.m_verb);
                int key = GameWorld.readInput();
                boolean again;
                do
                {
                    again = false;
                    stateSwitch:
                    switch (this.m_state)
                    {
                        case 0:
                            if (0 == this.m_blink)
                            {
                                // Type 11 catches notes in its column lying up to 17 pixels above
                                // its y. The column index is the distance from the first column
                                // divided by the column spacing: with columns at 20, 60 and 100
                                // and the actor at 60, it is (60 - 20) / 40 = 1.
                                int rangeTop = this.m_posY - 17;
                                pickupValue = 0;
                                int column = (this.m_posX - GameWorld.laneData[0]) / (GameWorld.laneData[7] - GameWorld.laneData[0]);
                                while (true)
                                {
                                    int columnBase = 7 * column;
                                    int queueEnd = GameWorld.laneData[columnBase + 6];
                                    int queuePos = GameWorld.laneData[columnBase + 5];
                                    int entry = column * 2 * GameWorld.ringSize + queuePos * 2;
                                    int columnStart = column * 2 * GameWorld.ringSize;
                                    int columnY = GameWorld.laneData[columnBase + 1];
                                    boolean shifted = false;
                                    while (queuePos != queueEnd)
                                    {
                                        int noteId = GameWorld.laneTimes[entry + 0];
                                        if (0 == (noteId & 256))
                                        {
                                            int noteY = columnY + (GameWorld.laneTimes[entry + 1] >> 3);
                                            if (noteY < rangeTop)
                                            {
                                                break;
                                            }

                                            // Each caught note is marked played, and its value
                                            // (noteData entry 6) replaces pickupValue, so when
                                            // several are caught in one tick only the last value
                                            // counts.
                                            if (noteY < this.m_posY)
                                            {
                                                GameWorld.laneTimes[entry + 0] |= 256;
                                                int noteBase = noteId * GameWorld.noteStride;
                                                pickupValue = GameWorld.noteData[noteBase + 6];
                                                if (0 > pickupValue)
                                                {
                                                    if (0 == this.m_blink)
                                                    {
                                                        // some hazards push the check into the neighbouring column
                                                        if (1 == GameWorld.noteData[noteBase + 0])
                                                        {
                                                            shifted = true;
                                                            column++;
                                                            break;
                                                        }

                                                        if (2 == GameWorld.noteData[noteBase + 0])
                                                        {
                                                            shifted = true;
                                                            column--;
                                                        }

                                                        break;
                                                    }

                                                    pickupValue = 0;
                                                }
                                            }
                                        }

                                        queuePos = (queuePos + 1 != GameWorld.ringSize) ? (queuePos + 1) : 0;
                                        entry = columnStart + queuePos * 2;
                                    }

                                    // After a shift, the scan reruns on the new column with
                                    // pickupValue still negative, so the hazard stands unless a
                                    // note caught there replaces it.
                                    if (!shifted)
                                    {
                                        if (0 < pickupValue)
                                        {
                                            GameWorld.score += pickupValue;
                                            break;
                                        }

                                        // A negative value starts the hurt state within this tick.
                                        if (0 > pickupValue)
                                        {
                                            this.m_genericVarQ0 = 0;
                                            this.m_state = 5;
                                            again = true;
                                            break stateSwitch;
                                        }

                                        break;
                                    }
                                }
                            }

                            // Key 2 moves one column left and key 5 one column right, each to an
                            // exact target x one column spacing away; the outermost columns block
                            // further moves that way.
                            if ((2 == key) && (this.m_posX > GameWorld.laneData[0]))
                            {
                                this.m_timer = this.m_posX - (GameWorld.laneData[7] - GameWorld.laneData[0]);
                                this.m_velX = -this.m_vspeed;
                                this.m_state = 2;
                                this.setScriptPos(9);
                                again = true;
                                break;
                            }

                            if ((5 == key) && (this.m_posX < GameWorld.laneData[(GameWorld.columnCount - 1) * 7 + 0]))
                            {
                                this.m_timer = this.m_posX + (GameWorld.laneData[7] - GameWorld.laneData[0]);
                                this.m_velX = this.m_vspeed;
                                this.m_state = 3;
                                this.setScriptPos(9);
                                again = true;
                                break;
                            }

                            this.setScriptPos(14);
                            break;

                        case 2:
                            this.m_posX += this.m_velX;
                            if (this.m_posX <= this.m_timer)
                            {
                                this.m_posX = this.m_timer;
                                this.m_state = 0;
                            }
                            break;

                        case 3:
                            this.m_posX += this.m_velX;
                            if (this.m_posX >= this.m_timer)
                            {
                                this.m_posX = this.m_timer;
                                this.m_state = 0;
                            }
                            break;

                        case 5:
                            // Hurt: animation 17 plays for script[base + 5] ticks, then the
                            // negated pickupValue is charged as lives. If loseLives returns true,
                            // the actor blinks for script[base + 6] ticks; otherwise it stays in
                            // state 9.
                            if (this.m_genericVarQ0++ < script[base + 5])
                            {
                                this.setScriptPos(17);
                                break;
                            }

                            if (true == GameWorld.loseLives(-pickupValue))
                            {
                                this.m_genericVarQ0 = 0;
                                this.m_blink = script[base + 6];
                                this.m_state = 0;
                                again = true;
                                break;
                            }

                            this.m_state = 9;
                            break;

                        default:
                            break;
                    }
                }
                while (again);

                this.advanceFrame();
            }
            break;

            case 12:
            {
                int base = this.readScript(this.m_verb);
                int key = GameWorld.readInput();
                boolean again;
                do
                {
                    again = false;
                    switch (this.m_state)
                    {
                        case 0:
                            if ((1 == key) && (this.m_posY > GameWorld.baseY))
                            {
                                this.m_timer = this.m_posY - GameWorld.rowHeight;
                                this.m_velY = -this.m_altSpeed;
                                this.m_state = 2;
                                this.setScriptPos(9);
                                again = true;
                                break;
                            }

                            if ((6 == key) && (this.m_posY < GameWorld.baseY + GameWorld.rowHeight * (GameWorld.laneCount - 1)))
                            {
                                this.m_timer = this.m_posY + GameWorld.rowHeight;
                                this.m_velY = this.m_altSpeed;
                                this.m_state = 3;
                                this.setScriptPos(9);
                                again = true;
                                break;
                            }

                            // Type 12 moves sideways only while the same key stays held. State 1
                            // ends as soon as the key changes, and the actor is kept within the
                            // visible screen.
                            if (2 == key)
                            {
                                GameWorld.pendingAction = key;
                                this.m_velX = -this.m_vspeed;
                                this.m_state = 1;
                                this.setScriptPos(9);
                                this.m_direction = 2;
                                again = true;
                                break;
                            }

                            if (5 == key)
                            {
                                GameWorld.pendingAction = key;
                                this.m_velX = this.m_vspeed;
                                this.m_state = 1;
                                this.setScriptPos(9);
                                this.m_direction = 0;
                                again = true;
                                break;
                            }

                            if (8 == key)
                            {
                                this.m_state = 8;
                                this.setScriptPos(18);
                                again = true;
                                break;
                            }

                            this.setScriptPos(14);
                            break;

                        case 1:
                            if (key != GameWorld.pendingAction)
                            {
                                this.m_state = 0;
                                again = true;
                                break;
                            }

                            this.m_posX += this.m_velX;
                            if (this.m_posX < GameWorld.cameraX)
                            {
                                this.m_posX = GameWorld.cameraX;
                            }
                            else if (this.m_posX >= GameWorld.cameraX + MainCanvas.screenWidth)
                            {
                                this.m_posX = GameWorld.cameraX + MainCanvas.screenWidth - 1;
                            }
                            break;

                        case 2:
                            this.m_posY += this.m_velY;
                            if (this.m_posY <= this.m_timer)
                            {
                                this.m_posY = this.m_timer;
                                this.m_state = 0;
                            }
                            break;

                        case 3:
                            this.m_posY += this.m_velY;
                            if (this.m_posY >= this.m_timer)
                            {
                                this.m_posY = this.m_timer;
                                this.m_state = 0;
                            }
                            break;

                        case 5:
                            // Same hurt sequence as type 11, but with animation 16 and a cost of
                            // one life.
                            if (this.m_genericVarQ0++ < script[base + 5])
                            {
                                this.setScriptPos(16);
                                break;
                            }

                            if (true == GameWorld.loseLives(1))
                            {
                                this.m_genericVarQ0 = 0;
                                this.m_blink = script[base + 6];
                                this.m_state = 0;
                                again = true;
                                break;
                            }

                            this.m_state = 9;
                            break;

                        // The action animation from offset 18 runs until its end marker, then
                        // input is read again in the same tick.
                        case 8:
                            if (127 == script[base + this.m_scriptPos])
                            {
                                this.m_state = 0;
                                again = true;
                            }
                            break;

                        default:
                            break;
                    }
                }
                while (again);

                this.advanceFrame();
            }
            break;

            case 13:
            {
                switch (this.m_state)
                {
                    // Type 13 travels in state 1 until it passes the screen edge it moves toward.
                    // Its hit test runs in paint, which sets state 9 on a hit so the next update
                    // removes it.
                    case 1:
                        this.m_posX += this.m_velX;
                        if (0 <= this.m_velX)
                        {
                            if (this.m_posX - (this.m_width >> 1) > GameWorld.cameraX + MainCanvas.screenWidth)
                            {
                                result = -1;
                            }
                            break;
                        }

                        if (this.m_posX + (this.m_width >> 1) < GameWorld.cameraX)
                        {
                            result = -1;
                        }
                        break;

                    case 9:
                        result = -1;
                        break;

                    default:
                        break;
                }
            }
            break;

            case 14:
            {
                // Type 14 behaves like type 2 but offers slot 0 the amount at script[base + 11],
                // spawns entry 8 where it is defeated and pays script[base + 6]. It never calls
                // advanceFrame.
                handled:
                {
                    switch (this.m_state)
                    {
                        case 0:
                        {
                            int base = this.readScript(this.m_verb);
                            if ((0 != this.checkCollision(0)) && (true == GameWorld.sprites[0].requestAction(script[base + 11])))
                            {
                                if (false != this.takeDamage(1))
                                {
                                    this.m_state = 0;
                                    break handled;
                                }
                                break;
                            }

                            this.m_posX += this.m_velX;
                            break handled;
                        }

                        case 4:
                            break;

                        case 5:
                            if (false != this.takeDamage(1))
                            {
                                this.m_state = 0;
                                break handled;
                            }
                            break;

                        default:
                            break handled;
                    }

                    // defeated: score once the blinking is over
                    if (0 == this.m_blink)
                    {
                        GameWorld.spawnSprite(8, this.m_posX, this.m_posY, 0, 1);
                        GameWorld.score += script[this.readScript(this.m_verb) + 6];
                        result = -1;
                    }
                }

                if (this.m_posX + (this.m_width >> 1) < GameWorld.cameraX)
                {
                    result = -1;
                }
            }
            break;

            case 15:
            {
                switch (this.m_state)
                {
                    case 0:
                    {
                        // Type 15 waits until its 66-pixel-wide box overlaps the screen, then
                        // publishes its popup through the static fields.
                        int left = this.m_posX - 33;
                        if ((left < GameWorld.cameraX + MainCanvas.screenWidth) && (left + 66 > GameWorld.cameraX))
                        {
                            popupState = 0;
                            popupIndex = 78 + this.m_genericVar1;
                            popupImageSlot = this.m_timer;
                            System.out.println(new StringBuffer().append("m_genericVar0:").append(this.m_timer).append(" ,m_genericVar1:").append(
                                    this.m_genericVar1).toString());
                            this.m_state = 1;
                        }
                        break;
                    }

                    case 1:
                        // Once the actor is a quarter of the image width past either screen edge,
                        // its slot is released and the actor finishes.
                        if ((this.m_posX + (popupImages[this.m_timer].getWidth() >> 2) < GameWorld.cameraX) || (this.m_posX - (popupImages[this.m_timer].getWidth() >> 2) > GameWorld.cameraX + MainCanvas.screenWidth))
                        {
                            popupImages[this.m_timer] = null;
                            result = -1;
                        }
                        break;

                    default:
                        break;
                }
            }
            break;

            case 16:
            {
                int base = this.readScript(this.m_verb);
                switch (this.m_state)
                {
                    case 1:
                        this.m_gaugeFill = 0;
                        this.m_state = 2;
                        // fall through
                    case 2:
                    {
                        // Type 16 fills its gauge by 2 per tick until the player presses the key
                        // for its side or the fill passes height + tolerance.
                        short tolerance = script[base + 2];
                        this.m_gaugeFill += this.m_vspeed << 1;
                        int fill = this.m_gaugeFill;
                        if ((this.m_height < fill - tolerance) || (MainCanvas.getPressedAction() == ((this.m_genericVarQ0 == 0) ? 2 : 5)))
                        {
                            int reaction = (this.m_genericVarQ0 == 0) ? 12 : 9;
                            // A stop with the fill from 48 up to height + tolerance scores. Below
                            // 54 pays base + 3, below height - tolerance pays base + 4, otherwise
                            // base + 5. With height 60 and tolerance 4, a stop at 50 pays base +
                            // 3, 54 pays base + 4 and 56 pays base + 5; an unstopped gauge ends at
                            // 66 and fails.
                            if ((fill >= 48) && (fill <= this.m_height + tolerance))
                            {
                                if (fill < 54)
                                {
                                    GameWorld.score += script[base + 3];
                                    GameWorld.showBubble(7);
                                }
                                else if (fill < this.m_height - tolerance)
                                {
                                    GameWorld.score += script[base + 4];
                                    GameWorld.showBubble(9);
                                }
                                else
                                {
                                    GameWorld.score += script[base + 5];
                                    GameWorld.showBubble(11);
                                }
                            }
                            else
                            {
                                // A stop outside the range costs a life, and slot 0 plays
                                // animation 18 instead of 12 or 9.
                                reaction = 18;
                                GameWorld.loseLives(1);
                                GameWorld.showBubble(0);
                            }

                            GameWorld.sprites[0].setScriptPos(reaction);
                            this.m_state = 0;
                        }
                        break;
                    }

                    default:
                        break;
                }
            }
            break;

            case 17:
            {
                // Type 17 plays its animation once and finishes at the end marker.
                if (127 == script[this.readScript(this.m_verb) + this.m_scriptPos])
                {
                    result = -1;
                }

                this.advanceFrame();
            }
            break;

            default:
                break;
        }

        // blinking: bit 0 of the flags toggles visibility
        if (0 < this.m_blink)
        {
            this.m_flags &= ~1;
            // Starting with m_blink at 8, the actor is hidden on that tick and visible on the
            // next, alternating; the last step, at 1, leaves it visible.
            this.m_flags |= this.m_blink & 1;
            this.m_blink -= 1;
        }

        return result;
    }


    /**
     * Returns the held key unless the actor is off screen. Off screen it returns the key that
     * steers back: 5 when left of the view, 2 when right of it, 6 when above and 1 when below. A
     * vertical correction overrides a horizontal one.
     */
    public int getEdgeFlags()
    {
        int key = MainCanvas.getHeldAction();
        if (this.m_posX < GameWorld.cameraX)
        {
            key = 5;
        }
        else if (this.m_posX >= GameWorld.cameraX + MainCanvas.screenWidth)
        {
            key = 2;
        }

        if (this.m_posY < GameWorld.cameraY)
        {
            key = 6;
        }
        else if (this.m_posY >= GameWorld.cameraY + MainCanvas.screenHeight)
        {
            key = 1;
        }

        return key;
    }


    /**
     * Returns the tile under the actor's position in the given map layer, converting pixels to
     * tile indices with that layer's tile size.
     */
    public int probeTile(int layer)
    {
        return GameWorld.getTileAt(this.m_posX / GameWorld.maps[layer].getTileWidth(), this.m_posY / GameWorld.maps[layer].getTileHeight(), layer);
    }


    /**
     * Writes a tile value into the given layer at the cell under the actor.
     */
    public void placeTile(int layer, int tile)
    {
        GameWorld.setTileAt(this.m_posX / GameWorld.maps[layer].getTileWidth(), this.m_posY / GameWorld.maps[layer].getTileHeight(), layer, tile);
    }


    /**
     * Puts this actor into state 5 and stores the amount, but only when it is not blinking and not
     * already in state 4, 5 or 9. It returns whether the request was accepted; types 2 and 14 only
     * take their own damage when it returns true.
     */
    public boolean requestAction(int amount)
    {
        if ((0 == this.m_blink) && (this.m_state != 9) && (this.m_state != 5) && (this.m_state != 4))
        {
            this.m_state = 5;
            this.m_genericVarQ2 = amount;
            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * Returns true when a move of dx, dy tiles is not possible. A target outside the visible
     * screen always counts as blocked; otherwise GameWorld.isBlocked decides for the target cell.
     */
    public boolean canMoveBy(int dx, int dy, int layer)
    {
        boolean blocked = true;
        int targetX = this.m_posX + dx * GameWorld.maps[layer].getTileWidth();
        int targetY = this.m_posY + dy * GameWorld.maps[layer].getTileHeight();
        if ((targetX >= GameWorld.cameraX) && (targetX < GameWorld.cameraX + MainCanvas.screenWidth) && (targetY >= GameWorld.cameraY) && (targetY < GameWorld.cameraY + MainCanvas.screenHeight))
        {
            blocked = GameWorld.isBlocked(this.m_posX / GameWorld.maps[layer].getTileWidth() + dx, this.m_posY / GameWorld.maps[layer].getTileHeight() + dy,
                    layer);
        }

        return blocked;
    }


    /**
     * Drawing offset of the current frame from GameWorld; it is added to x when drawing
     * unmirrored.
     */
    public int getFrameOffsetX()
    {
        return GameWorld.readFrameOffsetX(this.m_sprite, this.m_frame);
    }


    public int getFrameOffsetY()
    {
        return GameWorld.readFrameOffsetY(this.m_sprite, this.m_frame);
    }


    /**
     * Subtracts amount from m_anim and starts blinking for m_timer ticks. Returns false only when
     * this hit brings the points to 0 or below; the actor then enters state 4 with m_anim clamped
     * at 0. An actor already at 0 takes no damage and returns true.
     */
    public boolean takeDamage(int amount)
    {
        if (0 < this.m_anim)
        {
            this.m_anim -= amount;
            this.m_blink = this.m_timer;

            if (this.m_anim <= 0)
            {
                this.m_state = 4;
                this.m_anim = 0;
                return false;
            }
        }

        return true;
    }


    /**
     * Draws the actor only when flag bit 0 is set, turning world coordinates into screen ones by
     * subtracting the offsets. The default case cuts frame m_frame from a horizontal strip in
     * images[m_sprite]: with m_sequence 48 and width 16, frame 2 starts at x 80. A non-zero
     * direction mirrors the frame offset as -(width + offset) and passes the direction to
     * drawRegionImage.
     */
    public void paint(Graphics graphics, int offsetX, int offsetY)
    {
        if ((this.m_flags & 1) == 1)
        {
            int base = this.readScript(this.m_verb);
            switch (this.m_type)
            {
                case 5:
                    // Type 5 draws script[base + 2] lines in its colour, each script[base + 1]
                    // pixels long and stacked upward from its y, then its image at the fixed
                    // position in record entries 11 and 12.
                    for (int line = 0; line < script[base + 2]; line++)
                    {
                        graphics.setColor(this.m_timer);
                        graphics.drawLine(this.m_posX - offsetX, this.m_posY - offsetY - line, this.m_posX +
                                script[base + 1] - offsetX, this.m_posY - offsetY - line);
                    }

                    GameWorld.drawRegionImage(graphics, GameWorld.images[this.m_sprite], script[base + 11] - offsetX, script[base + 12] - offsetY,
                            this.m_sequence + this.m_frame * this.m_width, 0, this.m_width, this.m_height,
                            this.m_direction);
                    break;

                case 10:
                    // Type 10 draws map layer m_genericVarQ0 through a 101 by 112 window anchored
                    // at its home position, so the map scrolls inside a fixed window as m_posY
                    // changes. The clip is reset to the full screen afterwards.
                    graphics.setClip(this.m_timer - 8 - offsetX, this.m_genericVar1 - offsetY + 16, 101, 112);
                    GameWorld.maps[this.m_genericVarQ0].draw(graphics, offsetX - this.m_posX, offsetY - this.m_posY);
                    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    break;

                case 11:
                {
                    int drawY = this.m_posY - offsetY + this.getFrameOffsetY();
                    GameWorld.drawRegionImage(graphics, GameWorld.images[this.m_sprite], this.m_posX - offsetX + ((this.m_direction == 0) ? this.getFrameOffsetX() : -(this.m_width +
                            this.getFrameOffsetX())), drawY, this.m_sequence + this.m_frame * this.m_width, 0,
                            this.m_width, this.m_height, this.m_direction);
                    break;
                }

                case 13:
                {
                    int length = this.m_width;
                    // Type 13 runs its hit test while drawing. findCollider returns the first
                    // touching actor that is not itself a beam; if that actor accepts
                    // requestAction(1), the beam enters state 9 and is drawn only up to that
                    // actor's x.
                    int collider = this.findCollider(13);
                    if ((-1 < collider) && (true == GameWorld.sprites[collider].requestAction(1)))
                    {
                        this.m_state = 9;

                        length = GameWorld.sprites[collider].m_posX - this.m_posX;
                        if (0 > length)
                        {
                            length = -length;
                        }
                    }

                    // The beam is m_height lines in its colour, stacked above its y.
                    for (int line = 0; line < this.m_height; line++)
                    {
                        graphics.setColor(this.m_timer);
                        graphics.drawLine(this.m_posX - offsetX, this.m_posY - offsetY - line - 1, this.m_posX + length - offsetX,
                                this.m_posY - offsetY - line - 1);
                    }
                    break;
                }

                case 14:
                    if (0 == this.m_frame)
                    {
                        // When the flag in m_frame is 0, a 6 by 6 sprite flickers between two
                        // frames on alternate game frames.
                        GameWorld.drawRegionImage(graphics, GameWorld.images[this.m_sprite], this.m_posX - offsetX + 20, this.m_posY - offsetY - 7,
                                (GameWorld.frameNo & 1) * 6, 0, 6, 6, this.m_direction);
                    }

                    // The body always uses m_sequence with no frame step, because m_frame holds
                    // the flag.
                    GameWorld.drawRegionImage(graphics, GameWorld.images[this.m_sprite], this.m_posX - offsetX + ((this.m_direction == 0) ? this.getFrameOffsetX() : -(this.m_width +
                            this.getFrameOffsetX())), this.m_posY - offsetY + this.getFrameOffsetY(), this.m_sequence, 0, this.m_width,
                            this.m_height, this.m_direction);
                    break;

                case 15:
                    if (1 == this.m_state)
                    {
                        try
                        {
                            // The slot's image is refreshed from GameWorld.iconCache on each draw
                            // and drawn centred above the actor. Exceptions from this image and
                            // its frame are caught, so the label and number below are still drawn.
                            if (GameWorld.iconCache != null)
                            {
                                popupImages[this.m_timer] = GameWorld.iconCache[this.m_genericVar1];
                                GameWorld.drawRegionImage(graphics, popupImages[this.m_timer], this.m_posX - offsetX - (popupImages[this.m_timer].getWidth() >>
                                        1), this.m_posY - offsetY - popupImages[this.m_timer].getHeight(), 0, 0, popupImages[this.m_timer].getWidth(),
                                        popupImages[this.m_timer].getHeight(), 0);
                            }

                            graphics.setColor(-16777216);
                            graphics.drawRect(this.m_posX - offsetX - (popupImages[this.m_timer].getWidth() >> 1) - 1, this.m_posY - offsetY -
                                    popupImages[this.m_timer].getHeight() - 1, popupImages[this.m_timer].getWidth() + 1, popupImages[this.m_timer].getHeight()
                                    + 1);
                        }
                        catch (Exception e)
                        {
                            System.out.println("paint");
                            e.printStackTrace();
                        }

                        // Draws the part of the font image to the right of x 44 as a label, then
                        // the value from GameWorld.readStat for this popup's index.
                        GameWorld.drawRegionImage(graphics, GameWorld.fontImage, this.m_posX - offsetX - 28, this.m_posY - offsetY - 7, 44, 0, GameWorld.fontImage.getWidth() -
                                44, 7, 0);

                        GameWorld.drawNumber(graphics, GameWorld.readStat(this.m_genericVar1), 5, this.m_posX - offsetX, this.m_posY - offsetY - 7);
                    }
                    break;

                case 16:
                {
                    // Type 16 is drawn in screen coordinates and ignores the offsets. The fill is
                    // clamped to height + 6 so it stays inside the frame, and the red line marks
                    // m_height above the bottom.
                    int fill = (this.m_height + 6 >= this.m_gaugeFill) ? this.m_gaugeFill : this.m_height + 6;
                    graphics.setColor(-16777216);
                    graphics.fillRect(this.m_posX - 1, this.m_posY - this.m_height - 1 - 6, this.m_width + 2, this.m_height + 2 + 6);
                    graphics.setColor(-1);
                    graphics.drawRect(this.m_posX - 2, this.m_posY - this.m_height - 2 - 6, this.m_width + 3, this.m_height + 3 + 6);
                    graphics.fillRect(this.m_posX, this.m_posY - fill, this.m_width, fill);
                    graphics.setColor(255, 0, 0);
                    graphics.drawLine(this.m_posX - 2, this.m_posY - this.m_height - 1, this.m_posX + this.m_width + 1,
                            this.m_posY - this.m_height - 1);
                    break;
                }

                case 18:
                {
                    // Type 18 first draws a 24 by 24 overlay from images[2], offset by the
                    // overlayOffsets pair for the strip frame index. With m_sequence 48, width 16
                    // and frame 1, the index is 4, which reads entries 8 and 9 (-4, -30).
                    int frameIndex = this.m_sequence / this.m_width + this.m_frame;
                    int overlayX = overlayOffsets[frameIndex << 1];
                    int overlayY = overlayOffsets[(frameIndex << 1) + 1];
                    GameWorld.drawRegionImage(graphics, GameWorld.images[2], this.m_posX - offsetX + overlayX, this.m_posY - offsetY + overlayY, 0, 0, 24,
                            24, this.m_direction);

                    GameWorld.drawRegionImage(graphics, GameWorld.images[this.m_sprite], this.m_posX - offsetX + ((this.m_direction == 0) ? this.getFrameOffsetX() : -(this.m_width +
                            this.getFrameOffsetX())), this.m_posY - offsetY + this.getFrameOffsetY(), this.m_sequence + this.m_frame * this.m_width,
                            0, this.m_width, this.m_height, this.m_direction);
                    break;
                }

                default:
                    GameWorld.drawRegionImage(graphics, GameWorld.images[this.m_sprite], this.m_posX - offsetX + ((this.m_direction == 0) ? this.getFrameOffsetX() : -(this.m_width +
                            this.getFrameOffsetX())), this.m_posY - offsetY + this.getFrameOffsetY(), this.m_sequence + this.m_frame * this.m_width,
                            0, this.m_width, this.m_height, this.m_direction);
                    break;
            }
        }
    }


    /**
     * Returns a half-size copy built by keeping the pixel at every even column of every even row.
     * A 40 by 30 image becomes 20 by 15, and target pixel (3, 2) comes from source (6, 4); an odd
     * last row or column is dropped. Returns null for a null source; on failure it prints the
     * error and returns whatever was created so far.
     */
    public static Image buildHalfImage(Image source)
    {
        if (source == null)
        {
            return null;
        }
        Image result = null;
        try
        {
            int halfWidth = source.getWidth() >> 1;
            int halfHeight = source.getHeight() >> 1;
            result = Image.createImage(halfWidth, halfHeight);
            Graphics graphics = result.getGraphics();
            int width = source.getWidth();
            int height = source.getHeight();
            int[] sourcePixels = new int[width * height];
            int[] halfPixels = new int[halfWidth * halfHeight];
            source.getRGB(sourcePixels, 0, width, 0, 0, width, height);
            // Source rows advance by two image widths per target row. Both row starts begin one
            // step negative so the first increment lands on row 0.
            int rowStride = width << 1;
            int sourceRow = -rowStride;
            int targetRow = -halfWidth;
            // keep every second pixel of every second row
            for (int row = 0; row < halfHeight; row++)
            {
                sourceRow += rowStride;
                targetRow += halfWidth;
                for (int column = 0; column < halfWidth; column++)
                {
                    halfPixels[targetRow + column] = sourcePixels[sourceRow + (column << 1)];
                }
            }

            // Copies the pixels with processAlpha false, so any transparency in the source is not
            // kept.
            graphics.drawRGB(halfPixels, 0, halfWidth, 0, 0, halfWidth, halfHeight, false);
        }
        catch (Exception e)
        {
            System.out.println("buildStampImage");
            e.printStackTrace();
        }

        return result;
    }

}
