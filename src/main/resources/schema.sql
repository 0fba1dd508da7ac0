CREATE TABLE IF NOT EXISTS flare_token_airdrop_balance (
    id            BIGINT AUTO_INCREMENT PRIMARY KEY,
    to_address    VARCHAR(42)  NOT NULL,
    balance       VARCHAR(78)  NOT NULL,
    is_airdropped TINYINT      NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS flare_token_nft_airdrop_balance (
    id            BIGINT AUTO_INCREMENT PRIMARY KEY,
    to_address    VARCHAR(42)  NOT NULL,
    balance       VARCHAR(78)  NOT NULL,
    is_airdropped TINYINT      NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS flare_transfer (
    id               BIGINT AUTO_INCREMENT PRIMARY KEY,
    from_address     VARCHAR(42) NOT NULL,
    to_address       VARCHAR(42) NOT NULL,
    value            VARCHAR(78) NOT NULL,
    transaction_hash VARCHAR(66) NOT NULL,
    block_number     BIGINT      NOT NULL
);

CREATE TABLE IF NOT EXISTS flare_nft_transfer (
    id               BIGINT AUTO_INCREMENT PRIMARY KEY,
    from_address     VARCHAR(42) NOT NULL,
    to_address       VARCHAR(42) NOT NULL,
    token_id         VARCHAR(78) NOT NULL,
    transaction_hash VARCHAR(66) NOT NULL,
    block_number     BIGINT      NOT NULL
);
