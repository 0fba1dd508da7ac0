// SPDX-License-Identifier: MIT
// Stand-in contracts for the local chain node (stubs/chain.js): only what the service calls, and a
// way to seed them. Not the real contracts.
pragma solidity 0.8.28;

/// The OG NFT: balanceOf, ownerOf and the ERC-721 Transfer event; mint seeds it.
contract OgNft {
    event Transfer(address indexed from, address indexed to, uint256 indexed tokenId);

    address private immutable minter = msg.sender;
    mapping(uint256 => address) private owners;
    mapping(address => uint256) public balanceOf;

    function ownerOf(uint256 tokenId) external view returns (address) {
        address owner = owners[tokenId];
        require(owner != address(0), "nonexistent token");
        return owner;
    }

    function mint(address to, uint256 tokenId) external {
        require(msg.sender == minter, "not minter");
        require(owners[tokenId] == address(0), "token exists");
        owners[tokenId] = to;
        balanceOf[to] += 1;
        emit Transfer(address(0), to, tokenId);
    }
}

/// The land NFT: whether an address has redeemed its OG voucher; setRedeemed seeds it.
contract LandNft {
    address private immutable minter = msg.sender;
    mapping(address => bool) public redeemed;

    function setRedeemed(address account, bool value) external {
        require(msg.sender == minter, "not minter");
        redeemed[account] = value;
    }
}

/// The vault's ERC-20 token, its whole supply minted to the deployer.
contract VaultToken {
    event Transfer(address indexed from, address indexed to, uint256 value);

    mapping(address => uint256) public balanceOf;

    constructor(uint256 supply) {
        balanceOf[msg.sender] = supply;
        emit Transfer(address(0), msg.sender, supply);
    }

    function transfer(address to, uint256 value) external returns (bool) {
        require(balanceOf[msg.sender] >= value, "insufficient balance");
        balanceOf[msg.sender] -= value;
        balanceOf[to] += value;
        emit Transfer(msg.sender, to, value);
        return true;
    }
}
