/*
 * Runnable that accepts a bloc request from a named player. It clears the pending request, sends
 * an AllianceInviteAction from the local player to that player, and logs the acceptance.
 */
package app.editor;

import app.core.AppSupport;

import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.actions.AllianceInviteAction;

public final class AllianceAcceptTask implements Runnable {
                                        public final MapScreen screen;
                                        public final String playerName;
                                        public final int blocType;

                                        public AllianceAcceptTask(MapScreen screen, String playerName, int blocType) {
                                            this.screen = screen;
                                            this.playerName = playerName;
                                            this.blocType = blocType;
                                        }

                                        @Override
                                        public final void run() {
                                            // The request is cleared before the action is sent, so
                                            // it no longer counts as pending once this runs.
                                            GameState.current().pendingAlliance = null;
                                            String player = this.playerName;

                                           // The null last argument is passed as-is; blocType
                                           // carries the bloc kind from the request.
                                           AllianceInviteAction act = new AllianceInviteAction(GameState.current().localPlayerId, player, blocType, null);
                                            // Marking the action preApproved sends it as an
                                            // already accepted request rather than a new
                                            // invitation.
                                            act.preApproved = true;
                                            screen.sendAction(act);
                                            AppSupport.platformConfig.log("Diplomacy", "Player accepted bloc request from " + player);
                                        }
                                    }
