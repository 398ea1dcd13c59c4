/*
 * Inherits all behaviour from NoOpAdService and adds nothing.
 */
package app.editor;

import ru.nortarex.david.cgs.platform.NoOpAdService;

public final class AdServiceStub
extends NoOpAdService
{
}
