// Stand-in for Minecraft 26.2's net.minecraft.world.item.ItemStack: a count of one item, worn by use; an
// empty stack holds air.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public final class ItemStack {
    private final Item item;
    private int count;
    private int damage;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public boolean isEmpty() {
        return count <= 0 || item == Items.AIR;
    }

    public void grow(int amount) {
        count += amount;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    /** Wears the stack by amount; an item that has taken all its uses breaks. */
    public void hurtAndBreak(int amount, Player player, InteractionHand hand) {
        damage += amount;
        if (item.getMaxDamage() > 0 && damage >= item.getMaxDamage()) {
            shrink(1);
            damage = 0;
        }
    }

    @Override
    public String toString() {
        if (isEmpty()) return "empty";
        return count + " " + item + (damage > 0 ? " (worn " + damage + " of " + item.getMaxDamage() + ")" : "");
    }
}
