/*
 * Simulates one vehicle moving along a Track and draws it, with a pool of 30 particles shared by
 * every vehicle for dust, sparks and bursts. updateWithInput cuts elapsed time into steps for
 * simulate, which reads the track curves through updateTrack, turns input flags or replay steering
 * into tilt and target speed, integrates speed, position and height, and keeps the vehicle between
 * the walls. Because particle state is static, updateParticles advances it only once between calls
 * to drawParticles, which clears the guard. The factory methods pick normal mode or the replay
 * ghost mode, which steers itself and never reads flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class Vehicle extends TrackEntity {
   public boolean active;
   public boolean stopped;
   public int verticalSpeed;
   public int airHeight;
   /**
    * True when the last step left the vehicle on the height curve; only then do engine and brake
    * forces and dust apply.
    */
   private boolean grounded;
   /**
    * Set each step from input, stop state or passing the race length; a grounded halted vehicle
    * brakes.
    */
   private boolean halted;
   public SpriteFrame[] frames;
   private Track track;
   public int baseOffset;
   public int tilt;
   public int impulse;
   public int pitch;
   public int angle;
   public int level;
   private int lastDirection;
   private int timer;
   /**
    * -1 after reset; while it holds any other value the epsilon flag does not halt the vehicle.
    */
   public int lockedIndex;
   public Object target;
   public Vehicle partner;
   public boolean ghost;
   public int flashTimer;
   public boolean replay;
   public int scale;
   public int maxPower;
   public boolean facingRight = true;
   public boolean finished;
   /**
    * Lateral position relative to the track center in normal mode; posX is rebuilt from it every
    * step.
    */
   public int offset;
   /**
    * Speed gained under the gamma flag, spent in units of 682 per dust particle; dustRight holds
    * the same for speed lost under delta.
    */
   private int dustLeft;
   private int dustRight;
   public int elapsed;
   /**
    * Static pool of 30 particles shared by all vehicles; spawnParticles writes at particleIndex
    * and wraps, overwriting the oldest.
    */
   private static byte[] particleType;
   private static int[] particleX;
   private static int[] particleY;
   private static int[] particleDepth;
   private static int[] particleVx;
   private static int[] particleVy;
   private static int[] particleVz;
   private static int[] particleLife;
   private static int particleIndex;
   /**
    * True while any particle may be alive; particlesUpdating blocks further updates until
    * drawParticles clears it.
    */
   private static boolean particlesActive;
   private static boolean particlesUpdating;
   /**
    * Cached by updateTrack for the current trackPos.
    */
   private int trackCenter;
   private int trackWidth;
   private int leftEdge;
   private int rightEdge;
   private int slopeAngle;
   /**
    * Distance beyond the nearer track edge: negative past the left, positive past the right, zero
    * between them.
    */
   public int overhang;

    static {
        MultiME.classLoaded("cr");
        particleType = new byte[30];
        particleX = new int[30];
        particleY = new int[30];
        particleDepth = new int[30];
        particleVx = new int[30];
        particleVy = new int[30];
        particleVz = new int[30];
        particleLife = new int[30];
    }

    private Vehicle(Track track, SpriteFrame[] frames) {
        this.setup(track, frames);
        this.ghost = false;
        this.replay = false;
    }

    /**
     * Replay form: full power, a lateral target chosen by scale, and travel down the track when
     * direction is false.
     */
    private Vehicle(Track track, SpriteFrame[] frames, int scale, boolean direction) {
        this.setup(track, frames);
        this.ghost = true;
        this.replay = true;
        this.scale = scale;
        this.maxPower = 102400;
        this.facingRight = direction;
    }

    public static Vehicle create(Track track, SpriteFrame[] frames) {
        return new Vehicle(track, frames);
    }

    public static Vehicle createPreview(Track track, SpriteFrame[] frames, int scale, boolean direction) {
        return new Vehicle(track, frames, scale, direction);
    }

    private void setup(Track track, SpriteFrame[] frames) {
        this.track = track;
        this.frames = frames;
        // Half the first frame's trimmed height, added to the track height to give the resting
        // posY.
        this.baseOffset = this.frames[0].trimHeight >> 1;
        this.reset(0, 0, 0);
    }

    public void reset(int x, int y, int trackPos) {
        this.targetSpeed = this.speed = 0;
        this.halted = false;
        this.grounded = true;
        this.pitch = this.angle = 0;
        this.visible = true;
        this.posX = this.prevPosX = x;
        this.posY = this.prevPosY = y;
        this.trackPos = this.prevTrackPos = trackPos;
        this.level = this.lastDirection = 0;
        this.airHeight = this.verticalSpeed = 0;
        this.partner = null;
        this.lockedIndex = -1;
        this.flashTimer = 0;
        this.dustLeft = 0;
        this.dustRight = this.offset = 0;
    }

    public void update(int dt) {
        // Passes no flags; simulate reads flags only when replay is false.
        this.updateWithInput(dt, null);
    }

   /**
    * Saves the previous positions once for the whole update, then runs 100-unit steps and a
    * shorter last one: total 250 runs steps of 100, 100 and 50.
    */
   public void updateWithInput(int total, FlagSet flags) {
        this.prevPosX = this.posX;
        this.prevPosY = this.posY;
        this.prevTrackPos = this.trackPos;

        // simulate in steps of at most 100 time units
        while(total >= 100) {
            this.simulate(100, flags);
            total -= 100;
        }

        if (total > 0) {
            this.simulate(total, flags);
        }

    }

   /**
    * Order matters: track data is refreshed before steering, speed is settled before position, and
    * the track is read again after moving so the edge and wall checks use the new position.
    */
   private void simulate(int dt, FlagSet flags) {
        // Speed before this step, compared at the end to decide on dust.
        int vel = this.speed;
        this.elapsed += dt;
        this.timer += dt;
        int angleCorrection = 0;
        // Does work only on the first step since the last particle draw.
        this.updateParticles(dt);
        this.updateTrack();
        // Local shadow of the field slopeAngle, derived from the current angle to form the replay
        // heading error.
        int slopeAngle = FixedMath2.tanTurns(this.angle);
        if (this.replay) {
            if (this.active) {
                // Replay steering aims at a point set by scale within the track width, adds 15
                // times the heading error and scales by speed, so below speed 4096 the tilt is 0.
                int lateralError = this.trackCenter + (this.scale * (this.trackWidth - 5324) >> 13) - this.posX;
                int angleError = this.slopeAngle - slopeAngle;
                this.tilt = (this.speed >> 12) * (lateralError + angleError * 15) / 25;
            } else {
                this.tilt = 0;
            }
        } else if (flags.flagAlpha && this.active) {
            // Tilt changes by 65536 per 1024 time units: a 100-unit step moves it 6400, so full
            // lock at 12288 takes two steps.
            this.tilt -= 65536 * dt >> 10;
            if (this.tilt < -12288) {
                this.tilt = -12288;
            }
        } else if (flags.flagBeta && this.active) {
            this.tilt += 65536 * dt >> 10;
            if (this.tilt > 12288) {
                this.tilt = 12288;
            }
        } else {
            // With no steering input, angle moves an eighth of the way toward the track direction
            // each step and tilt decays to zero at the steering rate.
            angleCorrection = (FixedMath2.atanFixed(this.slopeAngle) * 46080 / 12868 << 4) - this.angle;
            this.angle += angleCorrection >> 3;
            if (this.tilt > 0) {
                this.tilt -= 65536 * dt >> 10;
                if (this.tilt < 0) {
                    this.tilt = 0;
                }
            }

            if (this.tilt < 0) {
                this.tilt += 65536 * dt >> 10;
                if (this.tilt > 0) {
                    this.tilt = 0;
                }
            }
        }

        if (this.hitTimer > 0) {
            // impulse, set by onHit, pushes tilt every step while hitTimer runs.
            this.tilt += this.impulse;
        }

        if (this.tilt > 12288) {
            this.tilt = 12288;
        } else if (this.tilt < -12288) {
            this.tilt = -12288;
        }

        if (this.active) {
            if (this.replay) {
                this.targetSpeed = this.maxPower;
            } else if (flags.flagGamma) {
                // Raises one power level per press, or every 400 time units while held; level 3
                // gives targetSpeed 102400 * 3 / 5 = 61440.
                if ((this.lastDirection != 1 || this.timer > 400) && this.level < 5) {
                    ++this.level;
                    this.lastDirection = 1;
                    this.targetSpeed = 102400 * this.level / 5;
                    this.timer = 0;
                }
            } else if (flags.flagDelta) {
                if ((this.lastDirection != -1 || this.timer > 400) && this.level > 0) {
                    --this.level;
                    this.lastDirection = -1;
                    this.targetSpeed = 102400 * this.level / 5;
                    this.timer = 0;
                }
            } else {
                // Releasing both flags clears lastDirection so the next press acts at once.
                this.lastDirection = 0;
            }

            if (this.targetSpeed < 0) {
                this.targetSpeed = 0;
            } else if (this.targetSpeed > 102400) {
                this.targetSpeed = 102400;
            }
        }

        if (this.replay) {
            // Replay vehicles halt only while flashing, on odd frames.
            this.halted = this.flashTimer > 0 && (((RacingMidlet)Main.instance).frameCount & 1) == 1;
        } else {
            this.halted = this.active && flags.flagEpsilon && this.lockedIndex == -1 || !this.active && this.stopped || this.targetSpeed == 0;
        }

        // Past the race length every vehicle halts.
        this.halted |= this.trackPos > this.track.getRaceLength();
        int currentSpeed = this.speed;
        if (dt >= 0) {
            int prevY = this.posY;
            int accel = 0;
            // Grounded engine force: braking when halted, pushing when below target speed; in the
            // air neither applies.
            if (this.grounded && this.halted && currentSpeed < 102400) {
                accel -= 106496;
            } else if (this.grounded && currentSpeed < this.targetSpeed) {
                accel += 131072;
            }

            if (currentSpeed > 4096) {
                // Height-curve slope, clamped to ±4096, opposes motion only above speed 4096.
                int slope = this.track.heightCurve.derivative(this.trackPos) >> 3;
                if (slope < -4096) {
                    slope = -4096;
                } else if (slope > 4096) {
                    slope = 4096;
                }

                accel -= 13 * slope;
            }

            // Drag subtracts the current speed itself; at speed 102400 the 131072 engine force
            // still nets 28672, so the clamp below is what stops the rise.
            int netAccel = accel - (currentSpeed * 4096 >> 12);
            if (currentSpeed > 0) {
                // Steering only turns the vehicle while it moves.
                this.angle += this.tilt;
                if (this.angle > 327680) {
                    this.angle = 327680;
                } else if (this.angle < -327680) {
                    this.angle = -327680;
                }
            }

            // angle is clamped to ±327680, so pitch stays within ±80.
            this.pitch = this.angle >> 12;
            int maxSpeed = 102400;
            // From rest with engine force 131072 and dt 100, newSpeed is 131072 * 100 >> 10 =
            // 12800.
            int newSpeed = currentSpeed + (netAccel * dt >> 10);
            if (newSpeed < 0) {
                newSpeed = 0;
            } else if (newSpeed > maxSpeed) {
                newSpeed = maxSpeed;
            }

            int clampedPitch = this.pitch;
            if (clampedPitch < -70) {
                clampedPitch = -70;
            } else if (clampedPitch > 70) {
                clampedPitch = 70;
            }

            int pitchCos = FixedMath2.cosTurns(clampedPitch << 12);
            // smooth the speed change, more slowly while recovering from a hit
            if (this.hitTimer > 0) {
                // Weights 3687 and 409 sum to 4096, taking about a tenth of the new speed while a
                // hit lasts.
                this.speed = (this.speed * 3687 + newSpeed * 409 >> 12);
                this.hitTimer -= dt;
            } else {
                // Weights 2731 and 1365 take a third of the new speed: from 0 toward 12800 the
                // speed becomes 1365 * 12800 >> 12 = 4265.
                this.speed = (this.speed * 2731 + newSpeed * 1365 >> 12);
            }

            int distance = this.speed * dt >> 10;
            // The divisor uses pitch clamped to ±70, so within that range forward equals distance
            // and lateral is distance times the tangent; beyond it forward shrinks.
            int forward = distance * FixedMath2.cosTurns(this.pitch << 12) / pitchCos;
            int lateral = distance * FixedMath2.sinTurns(this.pitch << 12) / pitchCos;
            // A replay vehicle facing left travels down the track.
            if (this.replay && !this.facingRight) {
                this.trackPos -= forward;
            } else {
                this.trackPos += forward;
            }

            if (this.replay) {
                this.posX += lateral;
            } else {
                // Grip scales steering with speed up to 32768: at 16384 it is 128, half strength.
                int grip = 256;
                if (this.speed < 32768) {
                    grip = 256 * this.speed / 32768;
                }

                // Steering is halved when posY sits more than 4096 above the track height.
                if (this.track.heightCurve.evaluate(this.trackPos) >= this.posY - 4096) {
                    this.offset += (this.tilt >> 3) * grip >> 8;
                } else {
                    this.offset += (this.tilt >> 4) * grip >> 8;
                }

                // Counters the angle correction from the no-input branch; angleCorrection stays 0
                // while steering.
                this.offset -= (FixedMath2.sinTurns(angleCorrection) * dt * 3 >> 8) * grip >> 8;
                // posX follows the track center plus the kept offset, so curves carry the vehicle
                // sideways.
                this.posX = this.trackCenter + this.offset;
            }

            int prevAirHeight = this.airHeight;
            this.posY += this.verticalSpeed * dt >> 10;
            int groundY = this.track.heightCurve.evaluate(this.trackPos) + this.baseOffset;
            this.airHeight = this.posY - groundY;
            this.grounded = false;
            // Landing or resting snaps posY to the ground and clears airHeight.
            if (this.airHeight <= 0) {
                this.airHeight = 0;
                this.posY = groundY;
                this.grounded = true;
            }

            if (forward > 0 && dt > 0 && this.airHeight == 0) {
                // Vertical speed implied by following the ground this step; it is taken when the
                // vehicle was already grounded or when it beats a smaller upward speed, so the
                // ground's rise carries into the air.
                int climb = (this.posY - prevY << 10) / dt;
                if (prevAirHeight == 0 || climb > this.verticalSpeed && climb > 0) {
                    this.verticalSpeed = climb;
                }
            }

            // Gravity of 53248 per 512 time units, 10400 for a step of 100.
            this.verticalSpeed -= 53248 * dt >> 9;
            this.updateTrack();
            // An overhang beyond 20480 past either edge is pushed back to exactly 20480; an
            // overhang of 0 gives a negative excess and no push.
            int excess = this.overhang > 0 ? this.overhang - 20480 : -20480 - this.overhang;
            if (excess > 0) {
                this.posX -= this.overhang > 0 ? excess : -excess;
            }
        }

        if (this.replay) {
            if (this.facingRight) {
                // Replay vehicles stay at least 7986 toward their facing side of the center.
                int minX = this.trackCenter + 7986;
                if (this.posX < minX) {
                    this.posX = minX;
                }
            } else {
                int maxX = this.trackCenter - 7986;
                if (this.posX > maxX) {
                    this.posX = maxX;
                }
            }
        }

        // The walls sit 5324 inside each half-width.
        int leftLimit = this.trackCenter - this.trackWidth / 2 + 5324;
        int rightLimit = this.trackCenter + this.trackWidth / 2 - 5324;
        if (this.posX < leftLimit) {
            this.posX = leftLimit;
            // Keeps offset matching the clamped posX so the next step starts at the wall.
            this.offset = this.posX - this.trackCenter;
            this.tilt += 65536 * dt >> 10;
            if (this.tilt > 12288) {
                this.tilt = 12288;
            }

            // Scraping a wall above speed 34133 sheds half the excess: 68266 drops to 51200, with
            // dust when grounded.
            if (!this.replay && this.speed > 34133) {
                if (this.grounded) {
                    this.spawnParticles(-16246, -16246, this.trackPos - 3480, 5, (byte)1, 2);
                }

                this.speed -= this.speed - 34133 >> 1;
            }
        } else if (this.posX > rightLimit) {
            this.posX = rightLimit;
            this.offset = this.posX - this.trackCenter;
            this.tilt -= 65536 * dt >> 10;
            if (this.tilt < -12288) {
                this.tilt = -12288;
            }

            if (!this.replay && this.speed > 34133) {
                this.speed -= this.speed - 34133 >> 1;
                if (this.grounded) {
                    this.spawnParticles(16245, -16246, this.trackPos - 3480, 5, (byte)1, 2);
                }
            }
        }

        if (this.flashTimer > 0) {
            this.flashTimer -= dt;
        }

        if (!this.replay && this.grounded) {
            int speedChange = this.speed - vel;
            // Dust appears only for a grounded normal vehicle whose speed rose by more than 1024
            // under gamma or fell by more than 512 under delta.
            if (speedChange > 1024 && flags.flagGamma || speedChange < -512 && flags.flagDelta) {
                if (speedChange > 0) {
                    this.dustLeft += speedChange;
                } else {
                    this.dustRight -= speedChange;
                }

                int threshold = 682;
                // Emits one particle per 682 accumulated and keeps the remainder, so 1500 gives
                // two particles and leaves 136; sides alternate as particleIndex advances.
                while (this.dustLeft > threshold || this.dustRight > threshold) {
                    int side;
                    if ((particleIndex & 1) == 0) {
                        side = -16246;
                    } else {
                        side = 16245;
                    }

                    this.spawnParticles(side, -16246, this.trackPos - 3480, this.dustLeft > threshold ? -1 : 1, (byte)1, 1);
                    if (this.dustLeft > threshold) {
                        this.dustLeft -= threshold;
                        continue;
                    }

                    this.dustRight -= threshold;
                }
                return;
            }
        }
    }

    /**
     * Writes count particles into the shared ring at particleIndex, each spread randomly around
     * the given offsets with full life 2048.
     */
    private void spawnParticles(int xOffset, int yOffset, int depthOffset, int yDirection, byte type, int count) {
        for(; count > 0; --count) {
            particleX[particleIndex] = xOffset + (Main.random() % 4096);
            particleY[particleIndex] = yOffset + (Main.random() % 4096);
            particleVx[particleIndex] = Main.random() % 1024 - 512;
            particleVy[particleIndex] = Main.random() % 1024;
            particleDepth[particleIndex] = depthOffset + (Main.random() % 4096);
            particleVz[particleIndex] = yDirection * (Main.random() % 256);
            particleLife[particleIndex] = 2048;
            particleType[particleIndex] = type;
            if (++particleIndex == 30) {
                particleIndex = 0;
            }

            particlesActive = true;
        }

    }

    /**
     * dt here is added to speed as a speed change, and side becomes the tilt impulse. In game mode
     * 1, a non-ghost vehicle hit by another Vehicle throws 3 + 10 * |dt| / 57344 sparks; at |dt|
     * 57344 that is 13, and the full burst also starts.
     */
    public void onHit(TrackEntity other, int side, int dt) {
        this.impulse = side;
        this.speed += dt;
        if (Main.instance.gameMode == 1 && !this.ghost && other instanceof Vehicle) {
            if (dt < 0) {
                dt = -dt;
            }

            this.spawnParticles(other.posX - this.posX << 2, 0, this.trackPos - 3480, 10, (byte)2, 3 + 10 * dt / 57344);
            if (dt >= 57344) {
                this.initParticles();
            }
        }
    }

   public void draw(Graphics g, Track track) {
        if (this.ghost) {
            // Ghosts draw only in front of the camera and within 126293 past the first 10240; the
            // distance picks one of ten frames through a sine curve, clamped to 0..9.
            int distance = this.cameraDistance - 10240;
            if (this.cameraDistance <= 0 || distance > 126293) {
                return;
            }

            int frameIndex = 9 * FixedMath2.sinTurns(90 * distance / 30) >> 12;
            if (frameIndex < 0) {
                frameIndex = 0;
            } else if (frameIndex >= 10) {
                frameIndex = 9;
            }

            SpriteFrame frame = this.frames[frameIndex];
            // An empty ghost frame slot is skipped.
            if (frame != null) {
                this.drawShadow(g, frame, this.airHeight);
                frame.draw(g, this.screenX, this.screenY - frame.offsetY);
            }
        } else {
            // Lean is tilt * 7 >> 13, so full tilt 12288 gives 10. It picks frames 0 to 6, and a
            // zero sine gives 6 * 2048 >> 12 = 3.
            int lean = this.tilt * 7 >> 13;
            if (lean < -10) {
                lean = -10;
            }

            if (lean > 10) {
                lean = 10;
            }

            int frameIndex = 6 * (2048 + (FixedMath2.sinTurns(lean * 368640 / 10) >> 1)) >> 12;
            SpriteFrame frame = this.frames[frameIndex];
            this.drawShadow(g, frame, this.airHeight);
            frame.draw(g, this.screenX, this.screenY - frame.offsetY);
            // Only non-ghost vehicles draw the shared particles, so only they release the update
            // guard.
            this.drawParticles(g, track);
        }

    }

    /**
     * Resets all 30 particles into a burst at trackPos with staggered life, 2048 in slot 0 down to
     * 68 in slot 29. It also starts a 4000-unit flash during which expiring particles respawn.
     */
    private void initParticles() {
        particlesActive = true;
        this.flashTimer = 4000;

        for(int i = 29; i >= 0; --i) {
            particleX[i] = Main.random() % 4096;
            particleY[i] = Main.random() % 4096;
            particleVx[i] = Main.random() % 1024 - 512;
            particleVy[i] = Main.random() % 1024;
            particleDepth[i] = this.trackPos + (Main.random() % 4096);
            particleVz[i] = -(Main.random() % 512);
            particleLife[i] = 2048 * (30 - i) / 30;
            particleType[i] = 0;
        }

    }

    private void updateParticles(int dt) {
        // Skips if no particle is live or an update already ran since the last draw;
        // particlesActive is rebuilt from the live particles seen.
        if (particlesActive && !particlesUpdating) {
            particlesUpdating = true;
            particlesActive = false;
            for (int i = 29; i >= 0; --i) {
                if (particleLife[i] > 0) {
                    particlesActive = true;
                    int life = particleLife[i] - dt;
                    // while flashing, expired particles are respawned at the vehicle
                    if (life < 0 && this.flashTimer > 0) {
                        life += 2048;
                        particleX[i] = Main.random() % 8192 - 4096;
                        particleY[i] = Main.random() % 8192 - 4096;
                        particleVx[i] = Main.random() % 8192 - 4096;
                        particleVy[i] = -Main.random() % 1024;
                        particleDepth[i] = this.trackPos;
                        particleVz[i] = -Main.random() % 512;
                        particleType[i] = 0;
                    }

                    // Velocity is applied once per call regardless of dt, and horizontal and depth
                    // velocity each lose 136/4096 per call.
                    particleX[i] += particleVx[i];
                    particleY[i] += particleVy[i];
                    particleDepth[i] += particleVz[i];
                    particleVx[i] = particleVx[i] * 3960 >> 12;
                    particleVz[i] = particleVz[i] * 3960 >> 12;
                    if (particleType[i] == 0) {
                        particleVy[i] += 4915 * dt >> 10;
                    } else {
                        particleVy[i] -= 4915 * dt >> 9;
                        // Types other than 0 also fade fast: a step of 100 removes 100/256 of the
                        // remaining life.
                        life -= life * dt >> 8;
                    }

                    particleLife[i] = life;
                }
            }
            return;
        }
    }

    /**
     * Scales each channel by alpha/256 and clamps: 175 darkens, 328 brightens, and red 200 becomes
     * 200 * 328 >> 8 = 256, clamped to 255.
     */
    private int tintColor(int color, int alpha) {
        int red = color >> 16;
        int green = color >> 8 & 255;
        int blue = color & 255;
        red = red * alpha >> 8;
        green = green * alpha >> 8;
        blue = blue * alpha >> 8;
        if (red > 255) {
            red = 255;
        }

        if (green > 255) {
            green = 255;
        }

        if (blue > 255) {
            blue = 255;
        }

        return red << 16 | green << 8 | blue;
    }

   private void drawParticles(Graphics g, Track track) {
        if (particlesActive) {
            int color = 0;

            for(int i = 29; i >= 0; --i) {
                if (particleLife[i] > 0) {
                    // Depth from the camera wraps around the loop, and particles beyond 204800 or
                    // within 409 are culled.
                    int depth = (particleDepth[i] - track.cameraPos) % track.loopLength;
                    if (depth < 0) {
                        depth += track.loopLength;
                    }

                    if (depth >= 204800 || depth <= 409) {
                        continue;
                    }

                    // perspective scale for this depth
                    int perspective = (1 << Scale.shift + 10) / depth;
                    if (perspective <= 0) {
                        perspective = 1;
                    }

                    // Size grows with remaining life, so life 2048 gives four times the
                    // perspective scale; types 1 and 2 are an eighth of that.
                    int size = perspective * (particleLife[i] >> 9);
                    if (particleType[i] == 0) {
                        color = RacingMidlet.blendColor(11141120, 16776992, particleLife[i] >> 3);
                    } else if (particleType[i] == 1) {
                        color = RacingMidlet.blendColor(3355443, 13421772, particleLife[i] >> 3);
                        size >>= 3;
                    } else if (particleType[i] == 2) {
                        color = RacingMidlet.blendColor(12290048, 16776992, particleLife[i] >> 3);
                        size >>= 3;
                    }

                    if (particleType[i] == 0) {
                        if (size < perspective) {
                            size = perspective;
                        }
                    } else {
                        if (size < perspective / 2) {
                            size = perspective / 2;
                        }

                        if (size < 0) {
                            size = 1;
                        }
                    }

                    int x = this.screenX + (particleX[i] * perspective >> 12) - (size >> 1);
                    int y = this.screenY - (particleY[i] * perspective >> 12) - (size >> 1);
                    // Larger particles draw as a darker rounded square, a base-colored core and a
                    // brighter square toward the upper right; size 2 uses three colored pixels,
                    // and smaller ones a single fill.
                    if (size > 2) {
                        g.setColor(this.tintColor(color, 175));
                        g.fillRect(x, y + 1, size, size - 2);
                        g.fillRect(x + 1, y, size - 2, size);
                        g.setColor(color);
                        g.fillRect(x + 1, y + 1, size - 2, size - 2);
                        g.setColor(this.tintColor(color, 328));
                        g.fillRect(x + (size * 9 >> 4), y + (size >> 2), size * 3 >> 3, size * 3 >> 3);
                    } else if (size == 2) {
                        g.setColor(color);
                        g.fillRect(x, y, 2, 2);
                        g.setColor(this.tintColor(color, 175));
                        g.fillRect(x, y + 1, 1, 1);
                        g.setColor(this.tintColor(color, 328));
                        g.fillRect(x + 1, y, 1, 1);
                    } else {
                        g.setColor(color);
                        g.fillRect(x, y, size, size);
                    }
                }
            }

            // Releases the guard so the next simulate step may advance particles again.
            particlesUpdating = false;
        }
    }

    public void updateTrack() {
        this.trackCenter = this.track.centerCurve.evaluate(this.trackPos);
        // Usable width is the width curve scaled by 191/128, so 8192 becomes 12224.
        this.trackWidth = this.track.widthCurve.evaluate(this.trackPos) * 191 >> 7;
        this.leftEdge = this.trackCenter - (this.trackWidth >> 1);
        this.rightEdge = this.trackCenter + (this.trackWidth >> 1);
        // Replay vehicles read the track direction ahead by speed >> 2.
        this.slopeAngle = this.track.centerCurve.derivative(this.trackPos + (this.replay ? this.speed >> 2 : 0));
        if (this.posX <= this.leftEdge) {
            this.overhang = this.posX - this.leftEdge;
        } else if (this.posX < this.rightEdge) {
            this.overhang = 0;
        } else {
            this.overhang = this.posX - this.rightEdge;
        }

    }

    /**
     * Repeats the static initializer, reallocating the particle arrays.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cr");
        particleType = new byte[30];
        particleX = new int[30];
        particleY = new int[30];
        particleDepth = new int[30];
        particleVx = new int[30];
        particleVy = new int[30];
        particleVz = new int[30];
        particleLife = new int[30];
    }

    /**
     * Resets the ring position and both particle flags without clearing the arrays.
     */
    public static void staticSuperCleaningRoutine() {
        particleIndex = 0;
        particlesActive = false;
        particlesUpdating = false;
    }
}
