package com.melvodor.nakamap.groupcreate.groupparent

import com.melvodor.libnakamap.value.GameValue
import com.melvodor.libnakamap.value.PublicCategoryValue

/**
 * The host of [GroupParentSelectDialogFragment], told what the user picked.
 */
interface GroupParentSelectNavigator {
    fun onGameSelect(gameValue: GameValue)
    fun onOtherGameSelect()
    fun onCategorySelect(publicCategoryValue: PublicCategoryValue)
}
