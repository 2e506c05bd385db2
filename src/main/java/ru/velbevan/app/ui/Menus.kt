/*
 * Composable building blocks for floating menus and a reaction bar. SvoiMenu wraps DropdownMenu
 * but draws its own opaque rounded sheet, and the caller fills that sheet by placing SvoiMenuItem
 * rows and SvoiMenuGap separators in its content lambda. ReactionPill is separate from the menu
 * and can be used on its own, but it copies the same look: menuBg fill, 14dp shadow and thin
 * border. menuBg is a getter, so each read checks the theme again.
 */
package ru.velbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Общая форма непрозрачных плавающих меню/поповеров. */
private val MenuShape = RoundedCornerShape(16.dp)

/** Непрозрачная заливка меню: тёмная или белая в зависимости от темы. */
val menuBg: Color
    get() = if (C.isDark) Color(0xFF1A2231) else Color.White

/**
 * Плавающее меню на базе DropdownMenu: контейнер M3 прозрачный и без подъёма,
 * внутри — непрозрачный лист с тенью, тонкой рамкой и радиусом 16.
 * Необязательный header выводится над листом.
 */
@Composable
fun SvoiMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    offset: DpOffset = DpOffset(0.dp, 0.dp),
    header: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The container is transparent and both elevations are zero, so DropdownMenu draws no surface
    // of its own and the only visible surface is the inner sheet.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        offset = offset,
        shape = MenuShape,
        containerColor = Color.Transparent,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 2.dp)) {
            // The header sits outside the sheet, so it gets no fill, border or shadow, and an 8dp
            // gap separates it from the sheet.
            if (header != null) {
                header()
                Spacer(Modifier.height(8.dp))
            }
            // Modifier order matters here. The shadow comes before the clip so it is not clipped
            // away, the clip comes before the fill so the fill follows the 16dp corners, and the
            // border is drawn over the fill. Content runs in this Column's scope, so full-width
            // items span the sheet, which is at least 210dp wide.
            Column(
                Modifier
                    .widthIn(min = 210.dp)
                    .shadow(14.dp, MenuShape, ambientColor = Color.Black.copy(alpha = 0.5f), spotColor = Color.Black.copy(alpha = 0.5f))
                    .clip(MenuShape)
                    .background(menuBg)
                    .border(0.5.dp, C.hair, MenuShape)
                    .padding(vertical = 6.dp),
                content = content,
            )
        }
    }
}

/** Пункт SvoiMenu: иконка слева, текст в одну строку с многоточием. */
@Composable
fun SvoiMenuItem(
    icon: Int?,
    text: String,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    // Clickable comes before height and padding, so the hit area and ripple cover the whole 46dp
    // row, including its 16dp side insets.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .height(46.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // A null icon drops both the icon and its 18dp spacer, so the text starts right at the
        // 16dp inset.
        if (icon != null) {
            Ico(icon, if (danger) C.danger else C.muted, size = 22.dp)
            Spacer(Modifier.width(18.dp))
        }
        // The danger flag tints both the icon and the text.
        Text(
            text,
            color = if (danger) C.danger else C.text,
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(Modifier.width(12.dp))
    }
}

/** Разделитель 6dp между группами пунктов. */
@Composable
fun SvoiMenuGap() {
    // Padding comes before height, so the element is 14dp tall in total: a 6dp band tinted at half
    // the hair alpha, with 4dp of clear space above and below.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .height(6.dp)
            .background(C.hair.copy(alpha = 0.5f)),
    )
}

/** Горизонтальная прокручиваемая «таблетка» реакций; выбранная реакция подсвечена. */
@Composable
fun ReactionPill(
    emojis: List<String>,
    selected: String?,
    onPick: (String) -> Unit,
) {
    // The shape, fill and border sit before horizontalScroll, so the pill stays fixed while the
    // emojis scroll inside it. The padding comes after the scroll, so it moves with the content.
    Row(
        Modifier
            .widthIn(max = 300.dp)
            .shadow(14.dp, RoundedCornerShape(26.dp), ambientColor = Color.Black.copy(alpha = 0.5f), spotColor = Color.Black.copy(alpha = 0.5f))
            .clip(RoundedCornerShape(26.dp))
            .background(menuBg)
            .border(0.5.dp, C.hair, RoundedCornerShape(26.dp))
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 6.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each emoji is a 38dp circle. The highlight uses plain string equality, so a null
        // selection highlights nothing and repeated equal emojis all highlight together.
        for (e in emojis) {
            Box(
                Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(if (e == selected) C.accent.copy(alpha = 0.30f) else Color.Transparent)
                    .clickable { onPick(e) },
                contentAlignment = Alignment.Center,
            ) { Text(e, fontSize = 24.sp) }
        }
    }
}
