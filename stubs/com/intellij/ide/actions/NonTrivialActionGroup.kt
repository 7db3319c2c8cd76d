// Stand-in for the host IDE's platform API (an action group shown as a submenu).
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.ActionGroup

abstract class NonTrivialActionGroup : ActionGroup()
