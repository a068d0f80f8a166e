/*
 * Keeps the party roster: a list of unique Role objects, the ids of all members, an active team of
 * at most four ids, and a single leader sprite with its id. addMember is the entry point; it
 * records the role, adds the id to the team while there is room and adds it to the member list,
 * ignoring duplicates at each step. writeState and readState store and rebuild the roster in a
 * fixed order, and readState also creates a new leader sprite and re-adds every member. memberIds
 * and teamIds are null when empty rather than zero-length.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class PageHistory
{
	private CharacterSprite[] leaderSlot;
	public int leaderId;
    private Vector roles = new Vector(1, 1);
	public int[] teamIds;
	public int[] memberIds;

    /**
     * Adds a role without a sprite, so the leader does not change; the scene argument is not used.
     */
    public final void addMemberById(int roleId, StageScene scene)
	{
        this.addMember(null, Role.getRole(roleId));
	}

	public final void addDefaultLeader(StageScene scene)
	{
		CharacterSprite sprite = new CharacterSprite(scene, 1);
		sprite.owner = Role.getRole(1);

		this.addMember(sprite, sprite.owner);
	}

    public final CharacterSprite getLeader()
    {        
        if (this.leaderSlot != null)
            return this.leaderSlot[0];

        return null;
    }

	/**
	 * A non-null sprite replaces the leader and its slot. role must not be null, because its
	 * roleId is always added to memberIds.
	 */
	public final void addMember(CharacterSprite sprite, Role role)
	{
		if (sprite != null)
		{
            this.leaderSlot = new CharacterSprite[1];
            this.leaderId = sprite.getOwnerId();
            this.leaderSlot[0] = sprite;
            
            if (this.roles == null)
			{
				this.roles = new Vector(1, 1);
				this.roles.addElement(sprite.owner);
			}
			else
				this.addRole(sprite.owner);
			
			this.addToTeam(this.leaderId);
        }
		else
		{
			this.addRole(role);
			this.addToTeam(role.roleId);
		}
		
		this.addMemberId(role.roleId);
	}

	/**
	 * Compares Role objects with indexOf, so two different objects with the same roleId are both
	 * kept.
	 */
	public final void addRole(Role role)
	{
		if (this.roles.indexOf(role) == -1)
			this.roles.addElement(role);
	}

	private final int indexInTeam(int roleId)
	{
		for (int i = 0; i < this.teamIds.length; ++i)
			if (this.teamIds[i] == roleId)
				return i;

		return -1;
	}
	
	
	public final Role findRole(int roleId)
    {
        if (this.roles == null)
            return null;

        for(int i=0; i<this.roles.size(); i++)
        {
            Role role = (Role) this.roles.elementAt(i);
            if (role.roleId == roleId)
                return role;
        }
        return null;
    }

	
	public final int getMemberCount()
	{
		return this.memberIds == null ? 0 : this.memberIds.length;
	}

	/**
	 * First checks that the id is present, then copies every other id into an array one shorter.
	 * Removing the last remaining member sets memberIds to null.
	 */
	public final void removeMember(int roleId)
	{
		boolean found = false;

		for (int i = 0; i < this.memberIds.length; ++i)
		{
			if (this.memberIds[i] == roleId)
			{
				found = true;
				if (this.memberIds.length == 1)
				{
					this.memberIds = null;
					return;
				}
				else
					break;
			}
		}
		
		if (!found)
			return;

		int[] newIds = new int[this.memberIds.length - 1];

		int idx = 0;
		for (int i = 0; i < this.memberIds.length; ++i)
		{
			if (this.memberIds[i] == roleId)
				continue;

			newIds[idx] = this.memberIds[i];
			idx++;
		}

		this.memberIds = newIds;
	}

	public final void addMemberId(int roleId)
	{
		if (this.memberIds == null)
		{
			this.memberIds = new int[1];
			this.memberIds[0] = roleId;

			return;
		}

		for (int i = 0; i < this.memberIds.length; ++i)
			if (this.memberIds[i] == roleId)
				return;

		int[] newIds = new int[this.memberIds.length + 1];				

		for (int i = 0; i < this.memberIds.length; i++)
			newIds[i] = this.memberIds[i];

		newIds[this.memberIds.length] = roleId;

		this.memberIds = newIds;
	}

	/**
	 * Once the team holds four ids, any further id is silently ignored; ids already on the team
	 * are not added twice.
	 */
	public final void addToTeam(int roleId)
	{
		if (teamIds != null && teamIds.length == 4)
			return;

		if (teamIds == null)
		{
			teamIds = new int[1];
			teamIds[0] = roleId;
		}
		else
		{
			if (indexInTeam(roleId) < 0)
			{
				teamIds = UiUtil.resizeArray(teamIds, 1);
				teamIds[teamIds.length - 1] = roleId;
			}
		}

		normalizeTeam();
	}

	/**
	 * The removed slot is marked -1, moved to the end by normalizeTeam, and then dropped by
	 * shrinking the array by one. A team of a single matching id becomes null.
	 */
	public final void removeFromTeam(int roleId)
	{
		if (teamIds == null)
			return;

		if (teamIds.length == 1)
		{
			if (teamIds[0] == roleId)
				teamIds = null;

			return;
		}

		int index;
		if ((index = indexInTeam(roleId)) < 0)
			return;

		teamIds[index] = -1;
		normalizeTeam();
		teamIds = UiUtil.resizeArray(teamIds, -1);
	}

	public final int getTeamSize()
	{
		return teamIds == null ? 0 : teamIds.length;
	}

	// Shifts removed (-1) slots towards the end; with a full team the leader is moved to index 1.
	private final void normalizeTeam()
	{
		// One pass moves a -1 all the way to the end: [5,-1,7,9] becomes [5,7,-1,9] and then
		// [5,7,9,-1].
		for (int i = 0; i < teamIds.length; ++i)
			if (teamIds[i] == -1 && i != teamIds.length - 1)
			{
				teamIds[i] = teamIds[i + 1];
				teamIds[i + 1] = -1;
			}

		if (teamIds.length < 4)
			return;
		
		// Example with leaderId 3: [3,1,7,9] becomes [1,3,7,9].
		for (int i = 0; i < teamIds.length; ++i)
			if (teamIds[i] == leaderId)
			{
				int temp = teamIds[i];
				teamIds[i] = teamIds[1];
				teamIds[1] = temp;

				return;
			}	
	}

	/**
	 * The role count is written as a single byte, followed by each role, memberIds, teamIds and
	 * leaderId; readState reads them back in this order.
	 */
	public static final void writeState(DataOutputStream out, PageHistory party)
	{
		try
		{
			out.writeByte(party.roles.size());
			for (int i = 0; i < party.roles.size(); ++i)
				Role.writeRole(out, ((Role)party.roles.elementAt(i)));
			
			DataStreams.writeIntArray(out, party.memberIds);
			DataStreams.writeIntArray(out, party.teamIds);
			out.writeInt(party.leaderId);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
	
	public static final void readState(StageScene scene, DataInputStream in, PageHistory party)
	{
		try
		{
			byte roleCount = in.readByte();
			party.roles = new Vector();

			for (int i = 0; i < roleCount; ++i)
			{
				Role role = new Role();
				Role.readRole(in, role );
				party.roles.addElement(role);
			}

			party.memberIds = DataStreams.readIntArray(in);
			party.teamIds = null;
			party.teamIds = DataStreams.readIntArray(in);

			party.leaderId = in.readInt();

			// A new leader sprite is built from leaderId. Re-adding each member calls addToTeam
			// again, so members that were not on the saved team join it while it has fewer than
			// four ids.
			CharacterSprite sprite = new CharacterSprite(scene, party.leaderId);
			sprite.owner = party.findRole(party.leaderId);
			
			party.addMember(sprite, sprite.owner);

			for (int i = 0; i < party.memberIds.length; ++i)
			{
				if (party.memberIds[i] == party.leaderId)
					continue;

				party.addMember(null, party.findRole(party.memberIds[i]));
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	public final void reset()
	{
		leaderSlot = null;
		leaderId = 0;

        if (this.roles != null)
            this.roles.removeAllElements();
        
        roles = new Vector(1, 1);
		memberIds = null;
		teamIds = null;
		
        System.gc();	
	}
}
